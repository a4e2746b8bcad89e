package tek.games.net.jigsawpuzzle.ui.activities;

/**
 * The play screen as opened from the next-puzzles bar, under its own manifest entry, so that one
 * play screen can start the next and close itself.
 */
public class TransientPuzzlePlayActivity extends PuzzlePlayActivity {
}
