/*
 * Adds a play-time limit to PuzzleCountGoal's size and rotation check, and a third placeholder to
 * its text.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;

import app.progress.CompletedPuzzle;

import tek.games.net.jigsawpuzzle.R;

/**
 * Goal: complete count puzzles of the given size, each within limitUnits x unitMillis of play
 * time (for example 10 x 60,000 ms = 10 minutes).
 */
public class TimedPuzzleGoal extends PuzzleCountGoal
{
    private long unitMillis;
    private int limitUnits;

    public TimedPuzzleGoal(Context context, long id, long unitMillis, int limitUnits, int count, int pieces, String comparison, boolean rotating)
    {
        super(context, id, count, pieces, comparison, rotating);
        this.unitMillis = unitMillis;
        this.limitUnits = limitUnits;
    }

    @Override
    protected boolean counts(CompletedPuzzle puzzle)
    {
        // Seconds are turned into milliseconds, and limitUnits is widened to long by the
        // multiplication. Example: 10 units of 60,000 ms allow 600,000 ms, so 600 s counts and 601
        // s does not.
        return super.counts(puzzle) && puzzle.getSecondsPlayed() * 1000L <= limitUnits * unitMillis;
    }

    /**
     * ZZ is the time limit in units; the text names them minutes, the only unit in use.
     */
    @Override
    public String getDescription()
    {
        // format fills XX and YY first, then ZZ is filled here.
        return format(rotating ? R.string.challenge_goal_timed_puzzle_rotating : R.string.challenge_goal_timed_puzzle)
                .replace("ZZ", "<font color=#FAEB78>" + limitUnits + "</font>");
    }
}
