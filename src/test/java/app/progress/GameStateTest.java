/*
 * Robolectric tests of GameState and its storage. They check that progress saved by one loaded
 * state is read back by a fresh load, and that loading and refresh fall back to the bundled
 * catalogue when the server can't be reached. Sync must merge a user stored in a local test
 * server, and ConfigStore must read settings under a Turkish locale and accept a partial stored
 * profile. Tests point the static PuzzleApi.baseUrl, which all tests share, at a closed port or at
 * a PuzzleServer started on a free port.
 */
package app.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.api.PuzzleApi;
import app.storage.ConfigStore;
import app.storage.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import puzzleserver.PuzzleServer;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
    /**
     * Id of a catalogue section that the bundled data is expected to hold with five puzzles.
     */
    private static final String FEATURED = "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1";
    private final Context context = RuntimeEnvironment.getApplication();

    private static void useServer(int port) {
        // Sends every later API call at the loopback address on the given port.
        PuzzleApi.baseUrl = "http://127.0.0.1:" + port + "/";
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed on return, so
     * connections to that port are refused, as if the server were down.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void coinsAndCompletedPuzzleSurviveANewGameState() throws Exception {
        GameState state = GameState.load(context, null);
        int coins = state.getCoins();
        state.addCoins(250);
        state.markCompleted("red_square", 10, 1, "Red Square", 12, true, 95);
        state.updateStatistics(10, 1, 12, 95);

        GameState reloaded = GameState.load(context, null);
        // The expected rise of 260 is the 250 added plus 10, the second argument of markCompleted.
        assertEquals(coins + 260, reloaded.getCoins());
        List<CompletedPuzzle> played = reloaded.getSessionsSince(0);
        assertEquals(1, played.size());
        assertEquals(12, played.get(0).getPieceCount());
        assertEquals(95, played.get(0).getSecondsPlayed());
        assertTrue(played.get(0).isRotating());
        // The completed puzzle also appears as the first entry of the history section.
        assertEquals("red_square", reloaded.getSection(PuzzleSection.HISTORY_SECTION_ID).getPuzzles().get(0).getId());
        String file = new String(Files.readAllBytes(new File(context.getFilesDir(), "puzzleProgressData.data").toPath()));
        // The coins survive the reload even though the progress file doesn't contain this key
        // name.
        assertFalse(file.contains("availableCoinCount"));
    }

    @Test
    public void loadEndsLoadedWithTheBundledCatalogueWhenTheServerIsDown() throws Exception {
        // With nothing listening, every server request fails quickly.
        useServer(closedPort());
        GameState state = GameState.load(context, null);
        // The load still ends in the loaded state and reports the intro as shown.
        assertTrue(GameState.isLoaded() && GameState.isIntroShown());
        assertEquals(4, state.getSectionCount());
        List<Puzzle> featured = state.getSection(FEATURED).getPuzzles();
        assertEquals(5, featured.size());
        // In the bundled section, the first puzzle's files are on the device and the fourth
        // puzzle's are not.
        assertTrue(featured.get(0).isStoredLocally(context));
        assertFalse(featured.get(3).isStoredLocally(context));
        // the offer of other puzzles: free ones only, from every section
        for (Puzzle puzzle : state.getPuzzles("OTHER_PUZZLES_UUID", 25)) assertEquals(0, puzzle.getPrice());
    }

    @Test
    public void refreshCallsDoneOnceWhenTheServerIsDown() throws Exception {
        useServer(closedPort());
        final AtomicInteger calls = new AtomicInteger();
        final List<Integer> steps = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // refresh gets a done callback, which is counted here, and a step callback whose values
        // are collected.
        GameState.load(context, null).refresh(result -> { calls.incrementAndGet(); done.countDown(); }, steps::add);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Waits half a second after the first done call so that a late second call would be
        // counted.
        Thread.sleep(500);
        assertEquals(1, calls.get());
        // Three progress steps are expected even when the server is down.
        assertEquals(3, steps.size());
    }

    @Test
    public void syncWithTheServerMergesItsAnswer() throws Exception {
        File data = Files.createTempDirectory("puzzleserver").toFile();
        // Seeds the server's store with one user keyed google_7, holding 5000 coins, 40 stars and
        // one completed puzzle, blue_sky.
        Files.write(new File(data, "users.json").toPath(), ("{\"google_7\": {\"adFree\": false, \"coinCount\": 5000, \"starCount\": 40, "
                + "\"completedPuzzles\": [{\"id\": \"blue_sky\", \"name\": \"Blue Sky\", \"coins\": 160, \"stars\": 4, \"pieceCount\": 192, "
                + "\"secondsPlayed\": 600, \"rotating\": true, \"time\": 1700000000000, \"serverTime\": 1700000001000}]}}").getBytes());
        PuzzleServer server = new PuzzleServer(data);
        // start(0) returns the port the server chose.
        useServer(server.start(0));
        GameState state = GameState.load(context, null);
        try {
            state.markCompleted("green_field", 10, 1, "Green Field", 12, false, 40);
            // Provider google and id 7 match the stored key google_7, so the sync finds the seeded
            // user.
            state.setUserAccount(new UserAccount("google", "Ann Lee", "Ann", "Lee", "ann@example.com", "7", ""));
            final Object[] result = new Object[1];
            state.syncUserState(value -> result[0] = value);
            // Robolectric's main looper runs posted work only when idled, so the loop idles it
            // every 50 ms until the callback sets a result or 30 seconds pass.
            for (long end = System.currentTimeMillis() + 30000; result[0] == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Boolean.TRUE, result[0]);
            // Coins and stars take the server's values, not the local ones.
            assertEquals(5000, state.getCoins());
            assertEquals(40, state.getStars());
            // Two sessions: the local green_field and the server's blue_sky, each with a completed
            // time above 0.
            assertEquals(2, state.getSessionsSince(0).size());
            for (CompletedPuzzle record : state.getSessionsSince(0)) assertTrue(record.getCompletedTime(true) > 0);
            assertEquals(2, state.getSection(PuzzleSection.HISTORY_SECTION_ID).getPuzzles().size());
        } finally {
            // Logs out and stops the server even when an assertion fails, so later tests start
            // without the account or the server.
            state.clearUserAccount();
            server.stop();
        }
    }

    @Test
    public void aSettingIsFoundUnderATurkishDefaultLocale() {
        ConfigStore store = ConfigStore.getInstance(context);
        store.putString("isInGameVibrationEffectsOn", "false");
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("tr"));
            assertFalse(store.getBoolean("isInGameVibrationEffectsOn", true));
        } finally {
            // Restores the locale so other tests run under the original one.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aStoredProfileWithoutAnIdStillLoadsTheRest() {
        ConfigStore store = ConfigStore.getInstance(context);
        // A stored profile that has a provider but no id.
        store.putString("AuthenticatedUserInfo", "{\"provider\":\"google\"}");
        try {
            GameState state = GameState.load(context, null);
            assertEquals(4, state.getSectionCount());
            // The partial profile doesn't count as a login, yet the catalogue still loads.
            assertFalse(state.isUserLoggedIn());
        } finally {
            // Empties the setting so the partial profile doesn't carry over into other tests.
            store.putString("AuthenticatedUserInfo", "");
        }
    }
}
