/*
 * Contract for one challenge goal: identity, display text, progress against a maximum, visibility,
 * and recalculation from a window's puzzle records.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import app.progress.CompletedPuzzle;

import java.util.List;

public interface ChallengeItem
{
    long getId();
    String getDescription();

    int getMaxProgress();
    int getProgress();
    boolean isCompleted();
    boolean isVisible();

    void updateProgress(long unitMillis, int unitCount, List<CompletedPuzzle> puzzles);
}
