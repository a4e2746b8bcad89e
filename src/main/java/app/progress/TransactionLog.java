/*
 * Keeps every completed play in memory, loaded from and saved to the progress file and exchanged
 * with the server. Local plays are appended by add with serverTime 0, and toSyncJson picks those
 * out for upload. mergeFromServer feeds the reply through the same addAll that loading uses.
 * addAll treats a puzzle id plus the local completion time as the identity of a play, so a known
 * play only gains its server time, while an unknown one is appended. Public methods lock the log,
 * and the readers return new lists or PuzzleRecords holding the same CompletedPuzzle objects.
 */
package app.progress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The completed-puzzle log kept in the progress file under "completedPuzzles" as
 * {lastServerTime, records:[CompletedPuzzle]}. Records the server has not acknowledged yet
 * (serverTime 0) are what a sync sends; the server's reply brings back every record newer than
 * lastServerTime, which is merged by id and local time.
 */
public class TransactionLog {
    private List<CompletedPuzzle> records = new ArrayList<>();
    /**
     * The largest serverTime seen in any loaded or merged record, raised even by records that were
     * already known; clear is the only way back to 0.
     */
    private long lastServerTime = 0;

    public TransactionLog() {
    }

    public TransactionLog(JSONObject progressFile) {
        JSONObject log = progressFile.optJSONObject("completedPuzzles");
        if (log != null) {
            lastServerTime = log.optLong("lastServerTime");
            addAll(log.optJSONArray("records"));
        }
    }

    private void addAll(JSONArray array) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            CompletedPuzzle incoming = CompletedPuzzle.fromJson(json);
            // Example: a play logged locally with serverTime 0 comes back from the server with
            // serverTime 42; it matches here, takes 42, and toSyncJson stops sending it.
            CompletedPuzzle known = find(incoming.getId(), incoming.getCompletedTime(false));
            if (known == null) {
                records.add(incoming);
            } else if (incoming.serverTime > 0) {
                known.serverTime = incoming.serverTime;
            }
            lastServerTime = Math.max(lastServerTime, incoming.serverTime);
        }
    }

    private CompletedPuzzle find(String id, long time) {
        // This is a linear scan, so merging m records into a log of n costs about n times m
        // comparisons.
        for (CompletedPuzzle record : records) {
            if (record.getId().equals(id) && record.getCompletedTime(false) == time) return record;
        }
        return null;
    }

    public synchronized void clear() {
        records.clear();
        lastServerTime = 0;
    }

    public synchronized JSONObject toStorageJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CompletedPuzzle record : records) array.put(record.toJson());
        return new JSONObject().put("lastServerTime", lastServerTime).put("records", array);
    }

    public synchronized JSONArray toSyncJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CompletedPuzzle record : records) {
            // Only plays the server has not acknowledged are included; a play keeps being sent
            // until a reply carries it back with a server time.
            if (record.serverTime == 0) array.put(record.toJson());
        }
        return array;
    }

    public synchronized long getLastServerTime() {
        return lastServerTime;
    }

    public synchronized void mergeFromServer(JSONObject reply) {
        addAll(reply.optJSONArray("completedPuzzles"));
    }

    public synchronized void add(String puzzleId, int coins, int stars, String name, int pieceCount, boolean isOwn, long timeStamp, long secondsPlayed, boolean rotating) {
        records.add(new CompletedPuzzle(puzzleId, coins, stars, name, pieceCount, isOwn, timeStamp, secondsPlayed, rotating));
    }

    public synchronized int getCount() {
        return records.size();
    }

    public synchronized PuzzleRecord getRecord(String puzzleId) {
        PuzzleRecord record = new PuzzleRecord();
        for (CompletedPuzzle completed : records) {
            if (completed.getId().equals(puzzleId)) record.add(completed);
        }
        return record;
    }

    public synchronized List<PuzzleRecord> getRecords(List<String> puzzleIds) {
        Map<String, PuzzleRecord> byId = new LinkedHashMap<>();
        // Every requested id gets an entry, empty when it has no plays; a repeated id keeps one
        // entry at its first position.
        for (String id : puzzleIds) byId.put(id, new PuzzleRecord());
        for (CompletedPuzzle completed : records) {
            PuzzleRecord record = byId.get(completed.getId());
            if (record != null) record.add(completed);
        }
        return new ArrayList<>(byId.values());
    }

    public synchronized List<CompletedPuzzle> getCompletedPuzzles() {
        return new ArrayList<>(records);
    }

    /**
     * Records completed strictly after timeStamp (local clock), as a new list.
     */
    public synchronized List<CompletedPuzzle> getCompletedPuzzlesSince(long timeStamp) {
        List<CompletedPuzzle> list = new ArrayList<>();
        for (CompletedPuzzle record : records) {
            if (record.getCompletedTime(false) > timeStamp) list.add(record);
        }
        return list;
    }
}
