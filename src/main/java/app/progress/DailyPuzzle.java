/*
 * Ties one puzzle to a calendar date and converts the pair to and from JSON. The constructor fixes
 * the date as local midnight in milliseconds, and that timestamp alone serves as identity for
 * equals and hashCode, so two entries for the same day compare equal whatever their puzzles. Date
 * lookups compare the stored year, month and day against a three-element array, with or without
 * the year.
 */
package app.progress;

import app.storage.AppUtils;

import java.util.GregorianCalendar;

import org.json.JSONObject;

public class DailyPuzzle {
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private long timeMillis = 0;
    private Puzzle puzzleItem = null;

    public DailyPuzzle(int year, int month, int day, Puzzle puzzleItem) {
        this.year = year;
        this.month = month;
        this.day = day;
        /* Create date and compute date in millis */
        GregorianCalendar midnightToday = new GregorianCalendar(year, month-1, day);
        this.timeMillis = midnightToday.getTime().getTime();
        this.puzzleItem = puzzleItem;
    }

    /**
     * Returns null when the object is null, the puzzle can't be parsed, or a date part is out of
     * range: year 2016 to 2039, month 1 to 12, day 1 to 31. Day is not checked against month
     * length, so day 31 in month 2 passes and the lenient calendar rolls it into March.
     */
    public static DailyPuzzle fromJson(JSONObject jsonObj) {
        DailyPuzzle tmp = null;
        try {
            if (jsonObj != null) {
                int year = jsonObj.optInt("yearInt", 0);
                int month = jsonObj.optInt("monthInt", 0);
                int day = jsonObj.optInt("dayInt", 0);
                Puzzle puzzleItem = Puzzle.fromJson(jsonObj.optJSONObject("puzzleItem"));
                tmp = (puzzleItem != null && (year > 2015 && year < 2040) && (month > 0 && month< 13) && (day > 0 && day < 32) ? new DailyPuzzle(year, month, day, puzzleItem) : tmp);
            }
        }
        catch(Exception e) { AppUtils.logException(e); }
        return tmp;
    }

    /**
     * Returns null on any failure; a null puzzleItem makes the last put throw, which is caught
     * here.
     */
    public JSONObject toJsonObject()  {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("yearInt", this.year);
            result.put("monthInt", this.month);
            result.put("dayInt", this.day);
            result.put("puzzleItem", this.puzzleItem.toJsonObject());
        } catch (Exception e) {
            AppUtils.logException(e);
            result = null;
        }
        return result;
    }

    public long getTimeMillis() {
        return this.timeMillis;
    }

    public Puzzle getPuzzleItem() {
        return this.puzzleItem;
    }

    /**
     * Ignores the year, so it matches the same day in any year; the array is {year, month, day}
     * with a 1-based month.
     */
    public boolean matchesMonthDay(int[] yearMonthDay) {
        return yearMonthDay != null && yearMonthDay.length == 3 && this.month == yearMonthDay[1] && this.day == yearMonthDay[2];
    }

    public boolean matchesYearMonthDay(int[] yearMonthDay) {
        return yearMonthDay != null && yearMonthDay.length == 3 && this.year == yearMonthDay[0] && this.month == yearMonthDay[1] && this.day == yearMonthDay[2];
    }

    @Override
    public boolean equals(Object other){
        return (other instanceof DailyPuzzle) && other != null ? ((DailyPuzzle)other).getTimeMillis() == this.getTimeMillis() : false;
    }

    @Override
    public int hashCode(){
        // Hashing the decimal text of timeMillis keeps hashCode consistent with equals, which
        // compares only that value.
        return String.valueOf(this.timeMillis).hashCode();
    }

}
