/*
 * Exercises PuzzleListActivity when a featured puzzle is requested: buying a priced one, being
 * sent to the shop when coins run short, and downloading a puzzle image. Each test clears the
 * unlocked list, reloads GameState, opens the list, and then works the dialog returned by
 * ShadowDialog.getLatestDialog. Download tests point the static PuzzleApi.imageBaseUrl at
 * 127.0.0.1. They poll the dialog's buttons while both sleeping in real time and idling the main
 * looper, so work finishing on other threads can post its result back.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import app.api.PuzzleApi;
import app.progress.GameState;
import app.progress.Puzzle;
import app.storage.AppUtils;
import app.storage.ConfigStore;
import puzzleserver.PuzzleServer;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NextPuzzleDialog;

@RunWith(RobolectricTestRunner.class)
public class PuzzleStarterTest {
    /**
     * Id of the game-state section whose puzzles featured searches.
     */
    private static final String FEATURED = "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1";
    private final Context context = RuntimeEnvironment.getApplication();
    private GameState state;
    private PuzzleListActivity list;

    @Before
    public void openList() {
        // Cleared before GameState loads, so priced puzzles start locked in every test.
        ConfigStore.getInstance(context).putString("unlockedPuzzles", "[]");
        state = GameState.load(context, null);
        list = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
    }

    private Puzzle featured(String id) {
        for (Puzzle puzzle : state.getSection(FEATURED).getPuzzles()) {
            if (puzzle.getId().equals(id)) return puzzle;
        }
        // Fails the test, naming the missing id, when the section has no puzzle with that id.
        throw new AssertionError(id);
    }

    private static boolean visible(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aPricedPuzzleBoughtWithEnoughCoinsIsUnlockedAndPlayed() {
        int coins = state.getCoins();
        Puzzle blueSky = featured("blue_sky");
        list.onPuzzleRequested(blueSky);
        Dialog purchase = ShadowDialog.getLatestDialog();
        assertFalse(visible(purchase, R.id.btnGetMoreCoins));
        purchase.findViewById(R.id.btnConfirmPurchase).performClick();

        assertTrue(blueSky.isUnlocked());
        // Confirming the purchase of blue_sky costs 150 coins.
        assertEquals(coins - 150, state.getCoins());
        assertTrue(ShadowDialog.getLatestDialog() instanceof NextPuzzleDialog);
    }

    @Test
    public void withTooFewCoinsTheDialogOffersTheShop() {
        // resetState leaves too few coins for purple_haze, so the dialog shows only the shop
        // button.
        state.resetState();
        list.onPuzzleRequested(featured("purple_haze"));
        Dialog purchase = ShadowDialog.getLatestDialog();
        assertFalse(visible(purchase, R.id.btnConfirmPurchase));
        purchase.findViewById(R.id.btnGetMoreCoins).performClick();

        assertEquals(InAppPurchaseActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertFalse(featured("purple_haze").isUnlocked());
    }

    private Dialog download(Puzzle puzzle) throws Exception {
        list.onPuzzleRequested(puzzle);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls for up to 30 s of real time until the dialog shows either the finished or the
        // retry button; each round idles 250 ms of looper time and sleeps 50 ms.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !visible(dialog, R.id.btnDownloadEnded) && !visible(dialog, R.id.btnRetryDownload); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        return dialog;
    }

    @Test
    public void aDownloadFromTheServerStoresTheImage() throws Exception {
        PuzzleServer server = new PuzzleServer(new File("stubs/puzzleserver/data"));
        // start(0) serves the stub data on a free port and returns that port, which goes into the
        // image URL.
        PuzzleApi.imageBaseUrl = "http://127.0.0.1:" + server.start(0) + "/images/";
        try {
            Puzzle orangeDusk = featured("orange_dusk");
            Dialog dialog = download(orangeDusk);
            assertTrue(visible(dialog, R.id.btnDownloadEnded));
            assertTrue(new File(AppUtils.getDownloadFolder(context), "orange_dusk.jpg").length() > 0);
            assertTrue(orangeDusk.isStoredLocally(context));
        } finally {
            // Stops the server even when an assertion fails, so it is never left running.
            server.stop();
        }
    }

    @Test
    public void cancelPressedAtOnceStartsNoDownload() throws Exception {
        // Binds a free port and closes it at once, leaving a URL on which connections fail because
        // nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            PuzzleApi.imageBaseUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/images/";
        }
        list.onPuzzleRequested(featured("orange_dusk"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancelDownload).performClick();
        // Forty rounds, about 2 s of real time and 10 s of looper time, give a download that did
        // start time to fail.
        for (int i = 0; i < 40; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // a download that ran would have failed here and offered retry
        assertFalse(visible(dialog, R.id.btnRetryDownload));
    }

    @Test
    public void aFailedDownloadOffersRetry() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            PuzzleApi.imageBaseUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/images/";
        }
        Dialog dialog = download(featured("orange_dusk"));
        assertTrue(visible(dialog, R.id.btnRetryDownload));
        assertFalse(visible(dialog, R.id.btnDownloadEnded));
    }
}
