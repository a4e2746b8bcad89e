/*
 * Holds one shared state that load builds on the calling thread and publishes through volatile
 * fields. Sections and daily puzzles are swapped in as whole new lists, so a reader on another
 * thread never meets a half-built list. Static helpers let Puzzle look up per-player data without
 * a reference to the state. refresh runs a background thread that turns each asynchronous
 * PuzzleApi call into a blocking wait through Reply. It writes the answers to cache files, which
 * the next load prefers when they are newer. Progress and account calls mostly forward to
 * UserPuzzleProgress and refill the history section after the log changes.
 */
package app.progress;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.api.PuzzleApi;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import app.storage.UserAccount;
import tek.games.net.jigsawpuzzle.ui.components.IndexCallback;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The process-wide game state every screen reads: the signed-in account, the player's progress
 * (UserPuzzleProgress, whose session this is), the puzzle catalogue and the daily puzzles. load()
 * builds it from disk (bundled catalogue, newer server copy, progress file); refresh() asks the
 * puzzle server for updates.
 */
public class GameState {
    private static final String PROGRESS_KEY = "puzzleProgressData";
    private static final String CATALOGUE_ASSET = "catalogue/sections.json";
    /**
     * Cache files in the app's files directory: refresh writes them and load reads them back.
     */
    private static final String SECTIONS_CACHE = "puzzleSections.json";
    private static final String DAILY_CACHE = "dailyPuzzles.json";
    // Longer than PuzzleApi's connect plus read timeouts, for the calls that never call back.
    private static final long SERVER_WAIT_SECONDS = 40;

    /**
     * Set only at the end of load. Because it is volatile, other threads see the fields that load
     * filled in before the assignment.
     */
    private static volatile GameState instance;
    /**
     * Never set back to false once a load finishes, so isLoaded and isIntroShown stay true for the
     * rest of the process.
     */
    private static volatile boolean loaded;

    private final Context context;
    private UserAccount account;
    private UserPuzzleProgress progress;
    /**
     * Always replaced as a whole by setCatalogue and never edited in place.
     */
    private volatile List<PuzzleSection> sections = new ArrayList<>();
    /**
     * The lastUpdated value of the catalogue in use, which refresh passes to getPuzzleSectionData.
     */
    private volatile long catalogueTime;
    private volatile List<DailyPuzzle> dailyPuzzles = new ArrayList<>();
    /**
     * Changed in place by unlockPuzzle, unlike purchased, which refresh replaces as a whole.
     */
    private final Set<String> unlocked = new HashSet<>();
    private volatile Set<String> purchased = new HashSet<>();

    private GameState(Context context) {
        // Keeps the application context when there is one, so the long-lived state does not hold
        // an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Reads everything from disk, reporting steps 0-5. Always ends with the state loaded, even
     * when a step fails. Each call re-reads the files.
     */
    public static GameState load(Context context, IndexCallback callback) {
        GameState state = new GameState(context);
        try {
            step(callback, 0);
            state.account = UserAccount.loadSaved(state.context);
            step(callback, 1);
            // the account is needed first: the progress asks isUserLoggedIn while it loads
            state.progress = new UserPuzzleProgress(state.context, PROGRESS_KEY, state);
            step(callback, 2);
            state.unlocked.addAll(state.readIds("unlockedPuzzles"));
            state.purchased = state.readIds("purchasedPuzzles");
            step(callback, 3);
            JSONObject catalogue = new JSONObject(readStream(state.context.getAssets().open(CATALOGUE_ASSET)));
            String cached = state.readCache(SECTIONS_CACHE);
            JSONObject server = cached != null ? new JSONObject(cached) : null;
            // The cached server copy wins only when its lastUpdated is strictly greater. Example:
            // bundled 100 and cached 100 keep the bundled catalogue, while cached 120 uses the
            // cache.
            state.setCatalogue(server != null && server.optLong("lastUpdated") > catalogue.optLong("lastUpdated") ? server : catalogue);
            step(callback, 4);
            cached = state.readCache(DAILY_CACHE);
            if (cached != null) state.addDailyPuzzles(new JSONArray(cached));
            step(callback, 5);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // Assigned only after every step has run, so getInstance callers on other threads do not
        // get a state that is still filling.
        instance = state;
        loaded = true;
        return state;
    }

    private static void step(IndexCallback callback, int index) {
        if (callback != null) callback.onIndexChanged(index);
    }

    /**
     * The loaded state, loading it first when this process has none yet.
     */
    public static GameState getInstance(Context context) {
        GameState state = instance;
        // Two threads that both find no instance each run their own load, and the state that
        // finishes last is the one kept.
        return state != null ? state : load(context, null);
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * The intro is done with once it has loaded the state; until then screens go back to it.
     */
    public static boolean isIntroShown() {
        return loaded;
    }

    static Context getContext() {
        // Null until some load has finished.
        return instance != null ? instance.context : null;
    }

    static boolean isUnlocked(String uuid) {
        return instance != null && instance.unlocked.contains(uuid);
    }

    static boolean isPurchased(String uuid) {
        return instance != null && instance.purchased.contains(uuid);
    }

    static List<CompletedPuzzle> getCompletedRecords(String puzzleId) {
        // Asks the progress for that one puzzle id; before any load it returns an empty list.
        return instance != null ? instance.progress.getPuzzle(puzzleId).getCompletedPuzzles() : new ArrayList<CompletedPuzzle>();
    }

    //region catalogue

    private static String readStream(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    private String readCache(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        // A missing file gives null, which load treats as having no cached copy.
        return file.exists() ? readStream(new FileInputStream(file)) : null;
    }

    private void writeCache(String name, String text) throws Exception {
        Files.write(new File(context.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private Set<String> readIds(String key) throws Exception {
        Set<String> ids = new HashSet<>();
        // A missing key defaults to "[]" and gives an empty set. The stored value is a JSON array
        // of id strings.
        JSONArray array = new JSONArray(ConfigStore.getInstance(context).getString(key, "[]"));
        for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
        return ids;
    }

    /**
     * Replaces the sections as a whole, so lists being shown keep their old snapshot. The
     * history section is filled from the completion log.
     */
    private void setCatalogue(JSONObject catalogue) {
        List<PuzzleSection> list = new ArrayList<>();
        JSONArray array = catalogue.optJSONArray("sections");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries that are not JSON objects are skipped, and a catalogue without "sections"
            // gives an empty list.
            if (array.optJSONObject(i) != null) list.add(PuzzleSection.fromJson(array.optJSONObject(i)));
        }
        // The list is built in full and then assigned in one write, so a reader sees either all
        // the old sections or all the new ones.
        sections = list;
        catalogueTime = catalogue.optLong("lastUpdated");
        // Must run after sections is set, because fillHistory looks puzzles up in the new
        // catalogue. It also reads progress, which load creates before the catalogue.
        fillHistory();
    }

    private void fillHistory() {
        PuzzleSection history = getSection(PuzzleSection.HISTORY_SECTION_ID);
        if (history == null) return;
        Map<String, Puzzle> played = new LinkedHashMap<>();
        List<CompletedPuzzle> records = progress.getCompletedPuzzles();
        // Walks the log from its last record back to its first and keeps only the first sight of
        // each puzzle. Example: records A, B, A give [A, B].
        for (int i = records.size() - 1; i >= 0; i--) {
            Puzzle puzzle = findPuzzle(records.get(i).getId());
            // Records whose id is not in the catalogue, such as the player's own puzzles, are left
            // out.
            if (puzzle != null && !played.containsKey(puzzle.getId())) played.put(puzzle.getId(), puzzle);
        }
        // Changes the history section object in place, unlike sections itself.
        history.setPuzzles(new ArrayList<>(played.values()));
    }

    private Puzzle findPuzzle(String id) {
        for (PuzzleSection section : sections) {
            for (Puzzle puzzle : section.getPuzzles()) {
                // Sections are searched in order and the first match is returned. Items inside a
                // pack are not searched.
                if (puzzle.getId().equals(id)) return puzzle;
            }
        }
        return null;
    }

    private void addDailyPuzzles(JSONArray array) {
        // Works on a copy and swaps it in at the end, so readers holding the old list are not
        // affected.
        List<DailyPuzzle> list = new ArrayList<>(dailyPuzzles);
        for (int i = 0; i < array.length(); i++) {
            DailyPuzzle daily = DailyPuzzle.fromJson(array.optJSONObject(i));
            // Duplicates are judged by DailyPuzzle.equals, and entries that fromJson returns as
            // null are dropped.
            if (daily != null && !list.contains(daily)) list.add(daily);
        }
        dailyPuzzles = list;
    }

    public List<PuzzleSection> getSections() {
        return sections;
    }

    public PuzzleSection getSection(String sectionId) {
        for (PuzzleSection section : sections) {
            // Ids compare case-insensitively.
            if (section.getSectionId().equalsIgnoreCase(sectionId)) return section;
        }
        return null;
    }

    public int getSectionCount() {
        return sections.size();
    }

    public int getPuzzleCount() {
        int count = 0;
        for (PuzzleSection section : sections) count += section.getPuzzles().size();
        return count;
    }

    /**
     * Up to limit puzzles the player can play without paying (free, unlocked or purchased), from
     * the section with that id, or from every section when no section has it (the "other
     * puzzles" offer passes "OTHER_PUZZLES_UUID").
     */
    public ArrayList<Puzzle> getPuzzles(String sectionId, int limit) {
        PuzzleSection only = getSection(sectionId);
        Map<String, Puzzle> found = new LinkedHashMap<>();
        // A matching section narrows the search to that section; otherwise every section is
        // scanned.
        for (PuzzleSection section : only != null ? Collections.singletonList(only) : sections) {
            for (Puzzle puzzle : section.getPuzzles()) {
                // The map keeps one entry per id in the order first seen and stops growing at
                // limit. Example: limit 3 with free puzzles A, B, A, C, D gives [A, B, C]. A limit
                // of 0 or less gives an empty list.
                if (found.size() < limit && (puzzle.getPrice() == 0 || puzzle.isUnlocked() || puzzle.isPurchased(true))) found.put(puzzle.getId(), puzzle);
            }
        }
        return new ArrayList<>(found.values());
    }

    //endregion

    /**
     * Fetches the catalogue (step 0) and the daily puzzles (step 1) from the puzzle server, then
     * (step 2) syncs progress and purchased items when logged in. Runs on its own thread; done
     * gets, exactly once, whether the catalogue request was answered.
     */
    public void refresh(final ValueCallback done, final IndexCallback callback) {
        // Each call starts its own thread. Inside it the steps run one after another, because each
        // waits for its reply before going on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean answered = false;
                try {
                    step(callback, 0);
                    Reply reply = new Reply();
                    PuzzleApi.getPuzzleSectionData(catalogueTime, reply);
                    JSONObject catalogue = (JSONObject) reply.await();
                    // answered is true for any JSON object that comes back, even one without
                    // sections, so done can report a reply while the catalogue stays unchanged.
                    answered = catalogue != null;
                    // A reply without "sections" leaves both the catalogue and its cache file
                    // untouched.
                    if (catalogue != null && catalogue.has("sections")) {
                        setCatalogue(catalogue);
                        // Cached after it is applied; the next load uses this file over the
                        // bundled catalogue only when its lastUpdated is newer.
                        writeCache(SECTIONS_CACHE, catalogue.toString());
                    }
                    step(callback, 1);
                    long lastDaily = 0;
                    // The newest daily timestamp held, or 0 when there are none.
                    for (DailyPuzzle daily : dailyPuzzles) lastDaily = Math.max(lastDaily, daily.getTimeMillis());
                    reply = new Reply();
                    PuzzleApi.getDailyPuzzleList(lastDaily, reply);
                    JSONArray daily = (JSONArray) reply.await();
                    if (daily != null) {
                        addDailyPuzzles(daily);
                        JSONArray all = new JSONArray();
                        // The cache is rewritten with the whole merged list, not only the new
                        // reply.
                        for (DailyPuzzle item : dailyPuzzles) all.put(item.toJsonObject());
                        writeCache(DAILY_CACHE, all.toString());
                    }
                    step(callback, 2);
                    if (isUserLoggedIn()) {
                        reply = new Reply();
                        // The progress sync is awaited before the purchase sync, and history is
                        // refilled in case the sync changed the log.
                        progress.syncWithServer(reply);
                        reply.await();
                        fillHistory();
                        reply = new Reply();
                        // Sends the purchased ids known locally; a non-null answer then replaces
                        // the set as a whole.
                        PuzzleApi.syncUserPurchasedItems(account.getUniqueUserId(), new JSONArray(purchased).toString(), 0, reply);
                        JSONArray items = (JSONArray) reply.await();
                        if (items != null) {
                            Set<String> ids = new HashSet<>();
                            for (int i = 0; i < items.length(); i++) ids.add(items.getString(i));
                            purchased = ids;
                            // Stored under the key that readIds reads in load, so the next start
                            // sees the same purchases.
                            ConfigStore.getInstance(context).putString("purchasedPuzzles", items.toString());
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                } finally {
                    // Runs even after an exception, so done fires exactly once, on this background
                    // thread.
                    if (done != null) done.onResult(answered);
                }
            }
        }).start();
    }

    /**
     * Waits for one PuzzleApi or sync answer; null on error or when none comes.
     */
    private static class Reply implements PuzzleApi.JsonObjectCallback, PuzzleApi.JsonArrayCallback, ValueCallback {
        /**
         * One-shot: the first answer or error releases the waiting thread.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile Object value;

        @Override
        public void onResult(JSONObject response) {
            onResult((Object) response);
        }

        @Override
        public void onResult(JSONArray response) {
            onResult((Object) response);
        }

        @Override
        public void onResult(Object result) {
            value = result;
            latch.countDown();
        }

        @Override
        public void onError(Exception e) {
            // An error leaves value null, which await returns just as it does after a timeout.
            latch.countDown();
        }

        Object await() throws InterruptedException {
            // Returns after at most SERVER_WAIT_SECONDS. The latch's boolean result is ignored, so
            // a timeout shows up only as null.
            latch.await(SERVER_WAIT_SECONDS, TimeUnit.SECONDS);
            return value;
        }
    }

    //region progress

    public int getCoins() {
        return progress.getCoinCount();
    }

    public int getStars() {
        return progress.getStarCount();
    }

    /**
     * Points are the stars earned: the only score the progress records for each finished game.
     */
    public int getPoints() {
        return progress.getStarCount();
    }

    public void addCoins(int coins) {
        progress.addCoins(coins);
    }

    /**
     * Spends the puzzle's price and keeps it unlocked; false when the coins do not cover it.
     */
    public boolean unlockPuzzle(Puzzle puzzle) {
        // Example: a price of 50 with 40 coins returns false and changes nothing; with 60 coins,
        // 50 are spent and 10 remain.
        if (puzzle.getPrice() > getCoins()) return false;
        progress.spendCoins(puzzle.getPrice());
        progress.onPuzzlePurchased();
        // Keyed by uuid, which is what Puzzle.isUnlocked checks.
        unlocked.add(puzzle.getUuid());
        // The whole set is rewritten so that load's readIds("unlockedPuzzles") restores it.
        ConfigStore.getInstance(context).putString("unlockedPuzzles", new JSONArray(unlocked).toString());
        return true;
    }

    public boolean hasRemovedAds() {
        return progress.isAdFreePurchased();
    }

    public Bundle getUsageBundle() {
        return progress.getAnalyticsBundle();
    }

    /**
     * Logs one finished play; a puzzle missing from the catalogue is the player's own. Saved by
     * the updateStatistics call that follows.
     */
    public void markCompleted(String id, int coins, int stars, String name, int pieces, boolean rotating, long seconds) {
        // own is true when the id is missing from the catalogue, and the completion time is taken
        // now from the device clock.
        progress.addPuzzleRecord(id, coins, stars, name, pieces, findPuzzle(id) == null, System.currentTimeMillis(), seconds, rotating);
        // Refills history so the new play shows in it.
        fillHistory();
    }

    public void updateStatistics(int coins, int stars, int pieces, long seconds) {
        progress.onGameCompleted(coins, stars, pieces, seconds);
    }

    /**
     * Deletes the saved boards of that puzzle, in both rotation modes.
     */
    public void clearGame(String gameId) {
        // Slashes and dots in the id become underscores, giving one directory name; for example
        // "a/b.c" gives "a_b_c".
        AppUtils.deleteDirectory(AppUtils.getPuzzleRootDir(context) + "/" + gameId.replace("/", "_").replace(".", "_"));
    }

    public void onPuzzleDownloaded() {
        progress.onPuzzleDownloaded();
    }

    /**
     * A verified coin-pack purchase: its coins, the ad-free flag and the purchase statistic.
     */
    public void grantPurchasedCoins(int coins) {
        progress.grantAdFree(coins, true);
        progress.addPurchasedCoins(coins);
    }

    public void onVideoWatched() {
        progress.onVideoWatched();
    }

    public void onBannerShown() {
        progress.onBannerShown();
    }

    public boolean grantChallengeReward(int coins, String key, long time) {
        return progress.onAchievementUnlocked(coins, key, time);
    }

    public long getTrackingStartTime() {
        return progress.getLastAchievementTime();
    }

    public List<CompletedPuzzle> getSessionsSince(long time) {
        return progress.getPuzzlesSince(time);
    }

    public void resetState() {
        progress.reset();
        fillHistory();
    }

    /**
     * Syncs progress with the puzzle server; callback gets the Boolean result on the main thread.
     */
    public void syncUserState(final ValueCallback callback) {
        progress.syncWithServer(new ValueCallback() {
            @Override
            public void onResult(final Object result) {
                // Runs on whatever thread the progress calls back on; only the caller's callback
                // is posted to the main thread.
                fillHistory();
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }

    //endregion

    //region account

    public UserAccount getUserAccount() {
        return account;
    }

    public void setUserAccount(UserAccount account) {
        this.account = account;
        // Saved at once so that UserAccount.loadSaved in the next load gets it.
        account.save(context);
    }

    public void clearUserAccount() {
        if (account != null) {
            // Cleared and saved before the reference is dropped, so the next load does not restore
            // the signed-out account.
            account.clear();
            account.save(context);
        }
        account = null;
    }

    public boolean isUserLoggedIn() {
        // An account that is present but not valid counts as signed out.
        return account != null && account.isValid();
    }

    public String getUserName() {
        // Empty string when there is no account.
        return account != null ? account.getDisplayName() : "";
    }

    /**
     * This install's push token, which identifies it in support logs.
     */
    public String getSessionToken() {
        return ConfigStore.getInstance(context).getString("FCMInstanceID", "");
    }

    //endregion
}
