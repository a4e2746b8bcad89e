/*
 * Holds one finished play as fixed values, except serverTime, which code in this package sets once
 * the server acknowledges the record. It converts to and from the JSON object kept in the log.
 * fromJson and toJson use the same keys, with "isOwn" for own, so a record comes back unchanged
 * after a save and reload.
 */
package app.progress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One completed play of a puzzle, as kept in the transaction log. time is the local completion
 * time; serverTime is 0 until the puzzle server has acknowledged the record.
 */
public class CompletedPuzzle {
    private String id;
    private String name;
    private int coins;
    private int stars;
    private int pieceCount;
    private long secondsPlayed;
    private boolean rotating;
    private boolean own;
    private long time;
    /**
     * Package-private so the progress code can stamp it when the server answers; 0 means not yet
     * synced.
     */
    long serverTime;

    public CompletedPuzzle(String id, int coins, int stars, String name, int pieceCount, boolean own, long time, long secondsPlayed, boolean rotating) {
        this.id = id;
        this.coins = coins;
        this.stars = stars;
        // A null name becomes "", so toJson never writes a null name.
        this.name = name != null ? name : "";
        this.pieceCount = pieceCount;
        this.own = own;
        this.time = time;
        this.secondsPlayed = secondsPlayed;
        this.rotating = rotating;
    }

    static CompletedPuzzle fromJson(JSONObject json) {
        // The opt getters give "", 0 or false for missing keys, so a partial record still loads
        // instead of throwing.
        CompletedPuzzle record = new CompletedPuzzle(json.optString("id"), json.optInt("coins"), json.optInt("stars"), json.optString("name"),
                json.optInt("pieceCount"), json.optBoolean("isOwn"), json.optLong("time"), json.optLong("secondsPlayed"), json.optBoolean("rotating"));
        record.serverTime = json.optLong("serverTime");
        return record;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("coins", coins);
        json.put("stars", stars);
        json.put("pieceCount", pieceCount);
        json.put("secondsPlayed", secondsPlayed);
        json.put("rotating", rotating);
        json.put("isOwn", own);
        json.put("time", time);
        json.put("serverTime", serverTime);
        return json;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCoins() {
        return coins;
    }

    public int getPieceCount() {
        return pieceCount;
    }

    public long getSecondsPlayed() {
        return secondsPlayed;
    }

    public boolean isRotating() {
        return rotating;
    }

    /**
     * The local completion time in epoch ms, or with serverTime the time the server acknowledged
     * it (0 while unsynced).
     */
    public long getCompletedTime(boolean serverTime) {
        return serverTime ? this.serverTime : this.time;
    }

    /**
     * The time play began in epoch ms: the local completion time less the seconds played.
     */
    public long getStartTime() {
        // The product is computed in long because secondsPlayed is long. Example: completion at
        // 1,000,000 ms after 90 seconds of play gives 1,000,000 - 90,000 = 910,000.
        return time - secondsPlayed * 1000;
    }
}
