/*
 * Callbacks from the puzzle list views to the screen that hosts them; PuzzleItemViewHolder sends
 * taps as onPuzzleRequested and long presses as onPuzzleSelected.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import app.progress.Puzzle;
import app.progress.PuzzleSection;

/**
 * Receives the taps of the puzzle list: a section's "see all" link, its sort panel, and the
 * puzzles of the carousels.
 */
public interface PuzzleListListener
{
    /**
     * Called with the section whose link was tapped.
     */
    void onSectionSelected(PuzzleSection section);

    /**
     * Only the list rows offer sorting, so other hosts need not handle it.
     */
    default void onSortRequested()
    {
    }

    /**
     * A long press on a puzzle.
     */
    void onPuzzleSelected(Puzzle puzzle);

    /**
     * A tap on a puzzle: the host gets it ready and plays it.
     */
    void onPuzzleRequested(Puzzle puzzle);

    /**
     * The puzzles changed (unlocked, downloaded or completed), so the list redraws.
     */
    void onListChanged();
}
