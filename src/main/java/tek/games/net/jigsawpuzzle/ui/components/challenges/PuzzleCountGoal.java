/*
 * A count goal over finished games: updateProgress recounts every session through counts, which
 * checks piece count and rotation, and caps the result at count. The fields used by counts and
 * format are protected, so TimedPuzzleGoal can add a time check and its own text on the same base.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;

import app.progress.CompletedPuzzle;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

/**
 * Goal: complete count puzzles whose piece count passes the comparison ("greaterOrEqual") with
 * pieces. With rotating set, only games played with rotation on count.
 */
public class PuzzleCountGoal implements ChallengeItem
{
    protected Context context;
    private long id;
    protected int count;
    protected int pieces;
    private String comparison;
    protected boolean rotating;
    private int progress = 0;

    public PuzzleCountGoal(Context context, long id, int count, int pieces, String comparison, boolean rotating)
    {
        this.context = context;
        this.id = id;
        this.count = count;
        this.pieces = pieces;
        this.comparison = comparison;
        this.rotating = rotating;
    }

    /**
     * Whether one completed game counts toward this goal.
     */
    protected boolean counts(CompletedPuzzle puzzle)
    {
        // Any comparison other than "greaterOrEqual", null included, means an exact match. Example
        // with pieces 100: under greaterOrEqual a 150-piece game counts; otherwise only a
        // 100-piece game does.
        boolean size = "greaterOrEqual".equals(comparison) ? puzzle.getPieceCount() >= pieces : puzzle.getPieceCount() == pieces;
        // With rotating false, games with and without rotation both count.
        return size && (!rotating || puzzle.isRotating());
    }

    /**
     * Fills XX with the count and YY with the piece count, both highlighted.
     */
    protected String format(int resId)
    {
        return context.getResources().getString(resId)
                .replace("XX", "<font color=#FAEB78>" + count + "</font>")
                .replace("YY", "<font color=#FAEB78>" + pieces + "</font>");
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getDescription()
    {
        return format(rotating ? R.string.challenge_goal_puzzle_pieces_rotating : R.string.challenge_goal_puzzle_pieces);
    }

    @Override
    public int getMaxProgress()
    {
        return count;
    }

    @Override
    public int getProgress()
    {
        return progress;
    }

    @Override
    public boolean isCompleted()
    {
        return progress >= count;
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public void updateProgress(long unitMillis, int unitCount, List<CompletedPuzzle> puzzles)
    {
        int matching = 0;
        for (CompletedPuzzle puzzle : puzzles)
        {
            if (counts(puzzle))
                matching++;
        }
        // Recounted from the full list each time, so progress can also fall if fewer sessions are
        // passed. It is capped so it never exceeds getMaxProgress.
        progress = Math.min(matching, count);
    }
}
