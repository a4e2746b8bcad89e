/*
 * Reuses the category screen for the history section: the only difference is the section id it
 * answers, and the base class builds the list from that id.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.progress.PuzzleSection;

/**
 * The puzzles the player has completed, newest first (the history section, which GameState fills
 * from the completion log); each is played again from here.
 */
public class PuzzleHistoryActivity extends PuzzleCategoryActivity
{
    @Override
    protected String getSectionId()
    {
        return PuzzleSection.HISTORY_SECTION_ID;
    }
}
