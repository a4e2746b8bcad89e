/*
 * Builds and caches the five challenge tiers as a process-wide singleton. createChallenges defines
 * each tier's goal items and hands them to addChallenge. addChallenge reads finished sessions from
 * GameState for the tier's window, sorts them by start time and constructs a Challenge that
 * computes its own progress. The public queries rebuild the whole list when asked to refresh or
 * when it is empty, then search it by key ignoring case. getCompletedKey alone reads the cached
 * list without rebuilding.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;

import app.progress.GameState;
import app.progress.CompletedPuzzle;
import app.storage.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class ChallengeManager
{
    /**
     * Created on the first getInstance call and keeps the context given then; contexts passed
     * later are ignored.
     */
    private static ChallengeManager instance;
    /**
     * Rebuilt wholesale on refresh. Holds only the challenges that passed addChallenge's checks,
     * in creation order.
     */
    private List<Challenge> challenges = new ArrayList<>();
    private Context context;

    private ChallengeManager(Context context)
    {
        this.context = context;
    }

    private void addChallenge(String key, int iconRes, int titleResourceId, int descriptionResourceId, long
            durationMilliSecondsUnit, int duration, List<ChallengeItem> items, int prize, boolean available)
    {
        try
        {
            List<CompletedPuzzle> sessions = new ArrayList<>();
            // When GameState is not loaded, these stay zero and sessions stays empty. The
            // challenge is then built with no records, and every item updates from an empty list.
            long startTime = 0, trackingStart = 0, availableFrom = 0;
            GameState state;
            if (GameState.isLoaded() && (state = GameState.getInstance(context)) != null)
            {
                // The window reaches back unitCount units from now, e.g. 7 × 86,400,000 ms for the
                // seven-day tiers. It never starts before tracking began, because availableFrom is
                // the later of the two times.
                startTime = new Date().getTime() - ((long) duration * durationMilliSecondsUnit);
                trackingStart = state.getTrackingStartTime();
                availableFrom = Math.max(startTime, trackingStart);
                sessions = state.getSessionsSince(availableFrom);
            }

            // Challenge relies on this ascending start-time order when it takes the first record
            // as the challenge start.
            Collections.sort(sessions, new Comparator<CompletedPuzzle>()
            {
                @Override
                public int compare(CompletedPuzzle item, CompletedPuzzle target)
                {
                    return item.getStartTime() < target.getStartTime() ? -1 : (item.getStartTime() > target.getStartTime() ? 1 : 0);
                }
            });

            // A tier that is unavailable, has no prize or has no goals is skipped silently and
            // cannot be found by key.
            if(available && prize > 0 && items.size() > 0)
            {
                String title = context.getResources().getString(titleResourceId);
                String description = context.getResources().getString(descriptionResourceId);

                Challenge d = new Challenge(key, iconRes, title, description, durationMilliSecondsUnit, duration, items,
                        prize, sessions, availableFrom, startTime, trackingStart);
                if(d.isAvailable())
                    this.challenges.add(d);
            }
        }
        catch(Exception e)
        {
            // Any failure, such as a missing string resource, is logged and drops only this tier;
            // later tiers are still added.
            AppUtils.logException(e);
        }
    }

    public static ChallengeManager getInstance(Context context)
    {
        if(instance == null)
            instance = new ChallengeManager(context);
        return instance;
    }

    private void createChallenges()
    {
        // Each call creates new item objects, so progress from an earlier build is never reused.
        List<ChallengeItem> beginnerItems = new ArrayList<>();
        List<ChallengeItem> intermediateItems = new ArrayList<>();
        List<ChallengeItem> advanceItems = new ArrayList<>();
        List<ChallengeItem> professionalItems = new ArrayList<>();
        List<ChallengeItem> masterItems = new ArrayList<>();

        // Every tier gets the same three goal kinds in the same order; only the numbers grow from
        // tier to tier.
        beginnerItems.add(new PuzzleCompletionGoal(context, 1, 5));

        beginnerItems.add(new PuzzleCountGoal(context, 2, 2, 70,
                "greaterOrEqual", false));

        beginnerItems.add(new TimedPuzzleGoal(context, 3, 60 * 1000L, 10, 1, 70,
                "greaterOrEqual", false));

        intermediateItems.add(new PuzzleCompletionGoal(context, 1, 25));

        intermediateItems.add(new PuzzleCountGoal(context, 2, 4, 140,
                "greaterOrEqual", false));

        intermediateItems.add(new TimedPuzzleGoal(context, 3, 60 * 1000L, 20, 1, 140,
                "greaterOrEqual", false));

        advanceItems.add(new PuzzleCompletionGoal(context, 1, 65));

        advanceItems.add(new PuzzleCountGoal(context, 2, 8, 258,
                "greaterOrEqual", false));

        advanceItems.add(new TimedPuzzleGoal(context, 3, 60 * 1000L, 40, 1, 258,
                "greaterOrEqual", false));

        professionalItems.add(new PuzzleCompletionGoal(context, 1, 120));

        professionalItems.add(new PuzzleCountGoal(context, 2, 8, 445,
                "greaterOrEqual", false));

        professionalItems.add(new TimedPuzzleGoal(context, 3, 60 * 1000L, 80, 1, 445,
                "greaterOrEqual", false));

        masterItems.add(new PuzzleCompletionGoal(context, 1, 250));

        // For these two goals, Master repeats the professional numbers and differs only in the
        // final flag, which is true.
        masterItems.add(new PuzzleCountGoal(context, 2, 8, 445,
                "greaterOrEqual", true));

        masterItems.add(new TimedPuzzleGoal(context, 3, 60 * 1000L, 100, 1, 445,
                "greaterOrEqual", true));

        // Keys must match the names getTitleWithDifficulty recognises and the keys callers look
        // up. Beginner uses an hour unit (24 × 3,600,000 ms); the other tiers use a day unit.
        this.addChallenge("Beginner", R.drawable.one_day_challenge, R.string.one_days_challenge_name, R.string
                .generic_challenge_hours_desc, 60 * 60 * 1000, 24, beginnerItems, 75, true);
        this.addChallenge("Intermediate", R.drawable.three_days_challenge, R.string.three_days_challenge_name, R
                .string.generic_challenge_days_desc, 24 * (60 * 60 * 1000), 3, intermediateItems, 150, true);
        this.addChallenge("Advance", R.drawable.seven_days_challenge, R.string.seven_days_challenge_name, R.string
                .generic_challenge_days_desc, 24 * (60 * 60 * 1000), 7, advanceItems, 350, true);
        // Professional and Master reuse the seven-day icon and title; they differ from Advance
        // only in their items and prize.
        this.addChallenge("Professional", R.drawable.seven_days_challenge, R.string.seven_days_challenge_name, R
                .string.generic_challenge_days_desc, 24 * (60 * 60 * 1000), 7, professionalItems, 600, true);
        this.addChallenge("Master", R.drawable.seven_days_challenge, R.string.seven_days_challenge_name, R.string
                .generic_challenge_days_desc, 24 * (60 * 60 * 1000), 7, masterItems, 1000, true);
    }

    public Challenge getChallenge(String key, boolean refresh)
    {
        // If every tier was dropped, the list stays empty and each later call tries to rebuild
        // again.
        if(refresh || challenges.size() == 0)
        {
            challenges.clear();
            this.createChallenges();
        }

        for(Challenge c : challenges)
        {
            if(c.getKey().equalsIgnoreCase(key))
                return c;
        }
        return null;
    }

    public List<ChallengeItem> getChallengeItems(String key, final boolean refresh)
    {
        if(refresh || challenges.size() == 0)
        {
            challenges.clear();
            this.createChallenges();
        }

        List<ChallengeItem> items = null;
        if(challenges != null && challenges.size() > 0)
        {
            for(Challenge c : challenges)
            {
                if(c.getKey().equalsIgnoreCase(key))
                {
                    // A new list is returned so callers can change it without affecting the
                    // challenge, but the item objects themselves are shared.
                    items = new ArrayList<>(c.getItems());
                    break;
                }
            }
        }
        // An unknown key gives an empty list, never null.
        return (items == null ? new ArrayList<ChallengeItem>() : items);
    }

    public String getCompletedKey()
    {
        // Keeps the key of the last completed tier in creation order, e.g. Advance when both
        // Beginner and Advance are done, or an empty string if none. It does not refresh, so it
        // reflects the last build.
        String result = "";
        if(challenges != null && challenges.size() > 0)
        {
            for(Challenge c : challenges)
            {
                if(c.isCompleted())
                    result = c.getKey();
            }
        }
        return result;
    }

    public boolean hasCompleted(boolean refresh)
    {
        if(refresh || challenges.size() == 0)
        {
            challenges.clear();
            this.createChallenges();
        }

        if(challenges != null && challenges.size() > 0)
        {
            for(Challenge c : challenges)
            {
                if(c.isCompleted())
                    return true;
            }
        }
        return false;
    }

    public boolean isChallengeCompleted(String key, boolean refresh)
    {
        if(refresh || challenges.size() == 0)
        {
            challenges.clear();
            this.createChallenges();
        }

        if(challenges != null && challenges.size() > 0)
        {
            for(Challenge c : challenges)
            {
                // Only a challenge with the given key counts, so a completed lower tier does not
                // make a different key complete.
                if(c.isCompleted() && c.getKey().equalsIgnoreCase(key))
                    return true;
            }
        }
        return false;
    }
}
