/*
 * Models one timed challenge: its key, title, description, prize, a window of unitCount units of
 * unitMillis each, its goal items and the finished-puzzle records inside that window. The
 * constructor passes the window and records to every item's updateProgress. It marks the challenge
 * completed only when all items report completed, so completion is fixed at construction. The
 * other methods derive start and end times from the first record and build HTML snippets and
 * localized strings for display.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;

import app.progress.CompletedPuzzle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tek.games.net.jigsawpuzzle.R;

public class Challenge
{
    private String key = "";
    private int iconRes = -1;
    private String title = "";
    private String description = "";
    /**
     * Set to unitCount × unitMillis. For the Beginner tier that is 24 × 3,600,000 = 86,400,000 ms.
     */
    private long duration = 0; //milliseconds
    private long unitMillis = 0;
    private int unitCount = 0;
    private int coins = 0;
    private boolean completed = false;
    private boolean available = true;
    private List<ChallengeItem> items = new ArrayList<>();
    private List<CompletedPuzzle> records = new ArrayList<>();

    public Challenge(String key, int iconRes, String title, String description, long unitMillis, int unitCount,
                     List<ChallengeItem> items, int coins, List<CompletedPuzzle> records, long availableFrom, long
                             start, long trackingStart)
    {
        this.key = key;
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
        this.records = records;

        this.duration = unitCount * unitMillis;
        this.unitMillis = unitMillis;
        this.unitCount = unitCount;
        this.items = items;
        this.coins = coins;

        // Starts true and is ANDed with each item, so one incomplete item makes the whole
        // challenge incomplete. With an empty item list it stays true.
        this.completed = true;
        for(ChallengeItem item : items)
        {
            item.updateProgress(this.unitMillis, this.unitCount, this.records);
            this.completed &= item.isCompleted();
        }
    }

    public String getDescriptionText()
    {
        // Each placeholder is first wrapped in a coloured font tag and then replaced by its value.
        // For example, "XX days for YY coins" with unitCount 3 and coins 150 ends up with 3 and
        // 150 each inside the coloured tag.
        return this.description
                .replace("XX", "<font color=#FAEB78>XX</font>")
                .replace("YY", "<font color=#FAEB78>YY</font>")
                .replace("XX", String.valueOf(this.unitCount))
                .replace("YY", String.valueOf(this.coins));
    }

    public int getIconRes()
    {
        return iconRes;
    }

    public String getKey()
    {
        return key;
    }

    public String getTitleWithDifficulty(Context context, String difficulty)
    {
        // Matching ignores case, and any unlisted difficulty falls back to the beginner label. A
        // null difficulty throws NullPointerException.
        int resourceId = R.string.challenge_difficulty_beginner;
        if(difficulty.equalsIgnoreCase("Beginner"))
            resourceId = R.string.challenge_difficulty_beginner;
        else if(difficulty.equalsIgnoreCase("Intermediate"))
            resourceId = R.string.challenge_difficulty_intermediate;
        else if(difficulty.equalsIgnoreCase("Advance"))
            resourceId = R.string.challenge_difficulty_advance;
        else if(difficulty.equalsIgnoreCase("Professional"))
            resourceId = R.string.challenge_difficulty_professional;
        else if(difficulty.equalsIgnoreCase("Master"))
            resourceId = R.string.challenge_difficulty_master;

        // The label is appended as grey small text in parentheses, so the result must be rendered
        // as HTML.
        String difficultyDescription = " <font color=#D7D5D5><small>(" + context.getResources().getString
                (resourceId) + ")</small></font>";

        return this.title + difficultyDescription;
    }

    public List<CompletedPuzzle> getRecords()
    {
        return this.records;
    }

    public List<ChallengeItem> getItems()
    {
        return this.items;
    }

    public long getEndTime()
    {
        long currentTime = new Date().getTime();
        // With at least one record, the window ends one duration after the first record's start.
        // Without records, both this method and getStartTime return the current time.
        return (getRecords().size() >= 1 ? getStartTime() + this.duration : currentTime);
    }

    public int getCoins()
    {
        return coins;
    }

    public String getCollectCoinsText(Context context)
    {
        String coins = String.valueOf(this.getCoins());
        // Above 1000, one comma goes before the last three digits, so 1500 becomes 1,500. Exactly
        // 1000 stays 1000.
        if(this.getCoins() > 1000)
        {
            coins = coins.substring(0, coins.length() - 3) + "," + coins.substring(coins.length() - 3);
        }
        return context.getResources().getString(R.string.collect_xx_coins).replace("XX", coins);
    }

    public String getEarnCoinsText(Context context)
    {
        String coins = String.valueOf(this.getCoins());
        if(this.getCoins() > 1000)
        {
            coins = coins.substring(0, coins.length() - 3) + "," + coins.substring(coins.length() - 3);
        }
        return context.getResources().getString(R.string.earn_xx_coins).replace("XX", coins);
    }

    public long getStartTime()
    {
        long currentTime = new Date().getTime();
        // ChallengeManager sorts records by ascending start time, so the first one is the earliest
        // session in the window.
        return (getRecords().size() >= 1 ? getRecords().get(0).getStartTime() : currentTime);
    }

    public String getStartedFromText(Context context)
    {
        Date startDate = new Date(this.getStartTime());
        // Uses the device's default locale and time zone: day, short month name and 24-hour time.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault());
        String dateFormatted = formatter.format(startDate.getTime());
        return context.getResources().getString(R.string.date_started_from) + " <font color=#f9f4c1>" + dateFormatted +
                "</font>";
    }

    public boolean isAvailable()
    {
        return this.available;
    }

    public boolean isCompleted()
    {
        return this.completed;
    }
}
