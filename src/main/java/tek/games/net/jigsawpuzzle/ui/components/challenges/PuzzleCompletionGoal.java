/*
 * Tracks a challenge goal that counts finished games. Progress is recomputed from the whole
 * session list on each update, not added to, and is capped at the target.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;

import app.progress.CompletedPuzzle;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

/**
 * Goal: complete a number of puzzles of any size within the challenge.
 */
public class PuzzleCompletionGoal implements ChallengeItem
{
    private Context context;
    private long id;
    private int target;
    private int progress = 0;

    public PuzzleCompletionGoal(Context context, long id, int target)
    {
        this.context = context;
        this.id = id;
        this.target = target;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getDescription()
    {
        // XX becomes the target wrapped in a colour font tag, so the text is built for HTML
        // display.
        return context.getResources().getString(R.string.challenge_goal_complete_puzzles)
                .replace("XX", "<font color=#FAEB78>" + target + "</font>");
    }

    @Override
    public int getMaxProgress()
    {
        return target;
    }

    @Override
    public int getProgress()
    {
        return progress;
    }

    @Override
    public boolean isCompleted()
    {
        // A target of 0 or less counts as complete before any game.
        return progress >= target;
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    /**
     * The sessions are already limited to the challenge's window, so each one counts.
     */
    @Override
    public void updateProgress(long unitMillis, int unitCount, List<CompletedPuzzle> puzzles)
    {
        // Example: target 5 with 7 sessions gives progress 5; an empty list resets progress to 0.
        progress = Math.min(puzzles.size(), target);
    }
}
