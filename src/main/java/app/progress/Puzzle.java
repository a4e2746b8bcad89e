/*
 * Parses catalogue JSON into a Puzzle tree, where a pack holds child puzzles in items and a single
 * puzzle holds none, and writes it back in the same shape. Where the image comes from depends on
 * the bundled flag and on whether the downloaded file exists, and a pack defers to its first item.
 * Ownership and completion history are not kept here: they are looked up through GameState's
 * static helpers, so they reflect the state last loaded. The completed, inProgress and
 * lastCompletedTime fields are set by callers and are never serialized.
 */
package app.progress;

import android.content.Context;

import app.api.PuzzleApi;
import app.storage.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One catalogue puzzle (or a pack whose items are puzzles) in the JSON shape the bundled catalogue
 * and the puzzle server share: {id, uuid, name, image, bundled, price, levels:[{pieceCount,
 * coinAward, starAward}], items:[puzzle]}. A bundled image ships in assets/catalogue/images, any
 * other is fetched from PuzzleApi.imageBaseUrl into the download folder as <id>.jpg.
 */
public class Puzzle {
    private static final String BUNDLED_IMAGES = "catalogue/images/";

    private String id;
    private String uuid;
    private String name;
    private String image;
    private boolean bundled;
    private int price;
    private List<Level> levels = new ArrayList<>();
    /**
     * Empty for a single puzzle, in which case getItems returns the puzzle itself.
     */
    private List<Puzzle> items = new ArrayList<>();
    /**
     * Display state set by callers; it is neither read from nor written to JSON.
     */
    private boolean completed;
    private boolean inProgress;
    private long lastCompletedTime;

    public static class Level {
        private int pieceCount;
        private int coinAward;
        private int starAward;

        public int getPieceCount() {
            return pieceCount;
        }

        public int getCoinAward() {
            return coinAward;
        }

        public int getStarAward() {
            return starAward;
        }
    }

    /**
     * Null when json is null or has no id.
     */
    public static Puzzle fromJson(JSONObject json) {
        // An empty id counts as missing, so callers such as the items loop below drop the entry.
        if (json == null || json.optString("id").length() == 0) return null;
        Puzzle puzzle = new Puzzle();
        puzzle.id = json.optString("id");
        // uuid and image fall back on the id: id "p7" without those keys gets uuid "p7" and image
        // "p7.jpg".
        puzzle.uuid = json.optString("uuid", puzzle.id);
        puzzle.name = json.optString("name");
        puzzle.image = json.optString("image", puzzle.id + ".jpg");
        puzzle.bundled = json.optBoolean("bundled");
        puzzle.price = json.optInt("price");
        JSONArray levels = json.optJSONArray("levels");
        for (int i = 0; levels != null && i < levels.length(); i++) {
            JSONObject l = levels.optJSONObject(i);
            // Level entries that are not objects are skipped, and missing level fields read as 0.
            if (l == null) continue;
            Level level = new Level();
            level.pieceCount = l.optInt("pieceCount");
            level.coinAward = l.optInt("coinAward");
            level.starAward = l.optInt("starAward");
            puzzle.levels.add(level);
        }
        JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            // Recursive, so packs may nest; items without an id are left out.
            Puzzle item = fromJson(items.optJSONObject(i));
            if (item != null) puzzle.items.add(item);
        }
        return puzzle;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("uuid", uuid).put("name", name).put("image", image).put("bundled", bundled).put("price", price);
            JSONArray levels = new JSONArray();
            for (Level level : this.levels) {
                levels.put(new JSONObject().put("pieceCount", level.pieceCount).put("coinAward", level.coinAward).put("starAward", level.starAward));
            }
            json.put("levels", levels);
            JSONArray items = new JSONArray();
            for (Puzzle item : this.items) items.put(item.toJsonObject());
            json.put("items", items);
        } catch (JSONException e) {
            AppUtils.logException(e);
        }
        return json;
    }

    /**
     * The text form that travels in the play intent; Puzzle.fromJson(new JSONObject(text)) reads it back.
     */
    public String serialize() {
        return toJsonObject().toString();
    }

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public List<Level> getLevels() {
        return levels;
    }

    /**
     * A pack's puzzles, or this puzzle alone.
     */
    public List<Puzzle> getItems() {
        // A lone puzzle gets a new one-element list that cannot be modified; a pack's own list is
        // returned as it is.
        return items.isEmpty() ? Collections.singletonList(this) : items;
    }

    public String getImageUrl() {
        // Joined with no separator added, so the result is the base followed directly by, for
        // example, "p7.jpg".
        return PuzzleApi.imageBaseUrl + image;
    }

    private String getDownloadPath(Context context) {
        // Named by id, not by the image field, so two puzzles sharing an image still get separate
        // files.
        return AppUtils.getDownloadFolder(context) + "/" + id + ".jpg";
    }

    public boolean isStoredLocally(Context context) {
        // Bundled puzzles count as local without any file check.
        return bundled || new File(getDownloadPath(context)).exists();
    }

    /**
     * With asUri a location Glide loads: the asset URI, the downloaded file, else the image URL.
     * Without, the app's own path form that AppUtils reads: "assets/..." or the download path.
     * A pack is shown and played with its first puzzle's image, the ones its download fetches.
     */
    public String getImagePath(Context context, boolean asUri) {
        // A pack uses its first item's path, recursively for nested packs, and ignores its own
        // image field.
        if (!items.isEmpty()) return items.get(0).getImagePath(context, asUri);
        if (bundled) return (asUri ? "file:///android_asset/" : "assets/") + BUNDLED_IMAGES + image;
        // Only the URI form falls back on the remote URL; the plain form returns the download path
        // even before the file exists.
        if (asUri && !isStoredLocally(context)) return getImageUrl();
        return getDownloadPath(context);
    }

    public List<Puzzle> getPendingDownloads() {
        List<Puzzle> pending = new ArrayList<>();
        for (Puzzle item : getItems()) {
            // Uses the context GameState was loaded with, since this method takes none.
            if (!item.isStoredLocally(GameState.getContext())) pending.add(item);
        }
        return pending;
    }

    /**
     * Bought with coins on this device (GameState.unlockPuzzle).
     */
    public boolean isUnlocked() {
        // Checked by uuid, the key that GameState.unlockPuzzle records.
        return GameState.isUnlocked(uuid);
    }

    /**
     * Bought through the store (the server's purchased items); with includeItems a pack also
     * counts as bought when every one of its puzzles is.
     */
    public boolean isPurchased(boolean includeItems) {
        if (GameState.isPurchased(uuid)) return true;
        // Without includeItems, or for a single puzzle, only the puzzle's own uuid counts.
        if (!includeItems || items.isEmpty()) return false;
        for (Puzzle item : items) {
            // Checks only the direct items by uuid, not items nested inside them.
            if (!GameState.isPurchased(item.uuid)) return false;
        }
        return true;
    }

    /**
     * This puzzle's completed plays as a new list; with oneLevelEach only the latest play of
     * each piece count is kept, so the size can be compared with getLevels().
     */
    public List<CompletedPuzzle> getCompletedRecords(boolean oneLevelEach) {
        // Looked up by id, the key under which markCompleted logs records.
        List<CompletedPuzzle> records = GameState.getCompletedRecords(id);
        if (!oneLevelEach) return records;
        Map<Integer, CompletedPuzzle> latest = new LinkedHashMap<>();
        for (CompletedPuzzle record : records) {
            CompletedPuzzle known = latest.get(record.getPieceCount());
            // For each piece count the later local completion time wins, and on equal times the
            // first record stays. Example: records [100 pieces at 5, 200 at 7, 100 at 9] give [100
            // at 9, 200 at 7], in the order the piece counts first appeared.
            if (known == null || known.getCompletedTime(false) < record.getCompletedTime(false)) latest.put(record.getPieceCount(), record);
        }
        return new ArrayList<>(latest.values());
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public long getLastCompletedTime() {
        return lastCompletedTime;
    }

    public void setLastCompletedTime(long lastCompletedTime) {
        this.lastCompletedTime = lastCompletedTime;
    }
}
