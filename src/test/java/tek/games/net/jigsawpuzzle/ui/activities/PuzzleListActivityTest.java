/*
 * Checks the puzzle list, category and history screens through their views. open builds a screen
 * from an intent and settles it for 300 ms of real time in 25 ms clock steps. names reads the
 * puzzle names from the item images' content descriptions. The tests cover the coin counter,
 * sections from a server catalogue with "See all", how long the hint bubble stays, a saved sort
 * order, history refreshed after a game, and replay from history. Saved settings are reset in
 * finally blocks so later tests see defaults.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.PuzzleApi;
import app.progress.GameState;
import app.progress.Puzzle;
import app.storage.ConfigStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import puzzleserver.PuzzleServer;
import tek.games.net.jigsawpuzzle.AppStartRunner;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

@RunWith(RobolectricTestRunner.class)
public class PuzzleListActivityTest
{
    private static final String FEATURED = "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1";
    private final Context context = RuntimeEnvironment.getApplication();

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) throws Exception
    {
        // With a null intent Robolectric starts the screen with its default launch intent.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppStartRunner.settle(activity, 300, Duration.ofMillis(25));
        return activity;
    }

    private static List<String> names(RecyclerView list)
    {
        List<String> names = new ArrayList<>();
        // Only item views the list has attached are read, so the result is the visible part of the
        // adapter.
        for(int i = 0; i < list.getChildCount(); i++)
            names.add(list.getChildAt(i).findViewById(R.id.imgPuzzleItem).getContentDescription().toString());
        return names;
    }

    @Test
    public void coinCounterShowsTheCoinsAndOpensTheCoinShop() throws Exception
    {
        // The counter is compared with the balance after the 120 are added, so the starting
        // balance does not matter.
        GameState.load(context, null).addCoins(120);
        PuzzleListActivity list = open(PuzzleListActivity.class, null);
        TextView coins = list.findViewById(R.id.lblGameCoins);
        assertEquals(String.valueOf(GameState.getInstance(context).getCoins()), coins.getText().toString());
        list.findViewById(R.id.pnlScoreCoinsHolder).performClick();
        assertEquals(InAppPurchaseActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listShowsTheSectionsAndSeeAllOpensTheCategory() throws Exception
    {
        // a catalogue from the server whose "Stones" section holds more puzzles than a row shows
        JSONArray stones = new JSONArray();
        // Seven puzzles against a visibleItemCount of 4 gives the Stones row a "See all", while
        // the category screen lists all 7.
        for(int i = 0; i < 7; i++)
            stones.put(new JSONObject().put("id", "stone_" + i).put("name", "Stone " + i));
        JSONArray sections = new JSONArray()
                .put(new JSONObject().put("id", 1).put("sectionId", FEATURED).put("title", "Featured").put("puzzles", new JSONArray().put(new JSONObject().put("id", "red_square"))))
                .put(new JSONObject().put("id", 2).put("sectionId", "5A1E").put("title", "Stones").put("visibleItemCount", 4).put("puzzles", stones));
        File data = Files.createTempDirectory("puzzleserver").toFile();
        Files.write(new File(data, "sections.json").toPath(), new JSONObject().put("lastUpdated", 4102444800000L).put("sections", sections).toString().getBytes());
        Files.write(new File(data, "daily.json").toPath(), "[]".getBytes());
        PuzzleServer server = new PuzzleServer(data);
        PuzzleApi.baseUrl = "http://127.0.0.1:" + server.start(0) + "/";
        try
        {
            final CountDownLatch done = new CountDownLatch(1);
            // The refresh counts the latch down when it ends; waiting 60 s and asserting the
            // result makes a stalled refresh fail instead of hang. The list is opened after the
            // server stops, so it shows the catalogue the refresh saved.
            GameState.load(context, null).refresh(result -> done.countDown(), null);
            assertTrue(done.await(60, TimeUnit.SECONDS));
        }
        finally
        {
            server.stop();
        }

        PuzzleListActivity list = open(PuzzleListActivity.class, null);
        RecyclerView rows = list.findViewById(R.id.lstPuzzleSections);
        // One row for Featured and one for Stones.
        assertEquals(2, rows.getChildCount());
        List<String> texts = AppStartRunner.texts(rows);
        assertTrue(texts.contains("Featured") && texts.contains("Stones") && texts.contains("See all"));
        // Child 1 is the Stones row, whose panel opens the category screen.
        rows.getChildAt(1).findViewById(R.id.pnlRowSeeAll).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PuzzleCategoryActivity.class.getName(), next.getComponent().getClassName());

        PuzzleCategoryActivity category = open(PuzzleCategoryActivity.class, next);
        assertEquals(7, ((RecyclerView) category.findViewById(R.id.lstCategoryPuzzles)).getAdapter().getItemCount());
    }

    @Test
    public void aHintShownAfterTheWelcomeWasClosedStaysItsWholeTime() throws Exception
    {
        GameState.load(context, null);
        PuzzleListActivity list = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        SpeechBubbleView bubble = list.findViewById(R.id.speechBubbleView);
        // The welcome bubble is up after 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(bubble.isShowing());
        // as a tap on it does; the welcome was to stay up until 7.5 s
        bubble.hideBubble(false, true);
        // The hint is asked to stay 8000 ms. 2 s + 7 s = 9 s passes the welcome's 7.5 s mark, so a
        // still-showing bubble proves the welcome's timer did not hide the hint.
        assertTrue(list.showChallengeHint(8000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(bubble.isShowing());
    }

    @Test
    public void aSortOrderReordersASection() throws Exception
    {
        GameState.load(context, null);
        PuzzleListActivity list = open(PuzzleListActivity.class, null);
        // what the sort panel of the featured row calls
        list.onSortRequested();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Lets the dialog fill its list of orders before a child is clicked.
        AppStartRunner.settle(list, 300, Duration.ofMillis(25));
        RecyclerView orders = dialog.findViewById(R.id.sortSelectionList);
        // The second entry is the alphabetical order, which the asserts below confirm.
        orders.getChildAt(1).findViewById(R.id.labelViewBorder).performClick();
        try
        {
            AppStartRunner.settle(list, 300, Duration.ofMillis(25));
            RecyclerView featured = ((RecyclerView) list.findViewById(R.id.lstPuzzleSections)).getChildAt(0).findViewById(R.id.lstHorizontalRow);
            assertEquals("[Blue Sky, Green Field, Orange Dusk, Purple Haze]", names(featured).subList(0, 4).toString());
            assertEquals("ALPHABETICALLY", ConfigStore.getInstance(context).getString("sectionItemsSortOrder", ""));
        }
        finally
        {
            // The order is a saved setting and would reorder the rows of later tests.
            ConfigStore.getInstance(context).putString("sectionItemsSortOrder", "DEFAULT");
        }
    }

    @Test
    public void backFromAFinishedGameShowsItInHistoryWithItsCheckMark() throws Exception
    {
        GameState state = GameState.load(context, null);
        ActivityController<PuzzleListActivity> screen = Robolectric.buildActivity(PuzzleListActivity.class).setup();
        // Stopping stands for leaving the list to play; the games below are recorded while it is
        // stopped.
        screen.pause().stop();
        // Three finishes of one puzzle at 12, 48 and 108 pieces must still give a single history
        // entry.
        for(int pieces : new int[] {12, 48, 108})
            state.markCompleted("red_square", 10, 1, "Red Square", pieces, false, 80);
        PuzzleListActivity list = screen.restart().resume().get();
        AppStartRunner.settle(list, 300, Duration.ofMillis(25));
        // Child 1 of the sections list is the history row, below Featured.
        RecyclerView history = ((RecyclerView) list.findViewById(R.id.lstPuzzleSections)).getChildAt(1).findViewById(R.id.lstHorizontalRow);
        assertEquals("[Red Square]", names(history).toString());
        assertEquals(View.VISIBLE, history.getChildAt(0).findViewById(R.id.imgPuzzleItemCompleted).getVisibility());
    }

    @Test
    public void completedPuzzlesAreListedInHistoryNewestFirstAndPlayAgain() throws Exception
    {
        GameState state = GameState.load(context, null);
        state.markCompleted("red_square", 10, 1, "Red Square", 12, false, 80);
        state.markCompleted("green_field", 10, 1, "Green Field", 12, false, 60);
        state.updateStatistics(20, 2, 24, 140);

        PuzzleHistoryActivity history = open(PuzzleHistoryActivity.class, null);
        RecyclerView puzzles = history.findViewById(R.id.lstCategoryPuzzles);
        // Green Field was finished last, so it comes first.
        assertEquals("[Green Field, Red Square]", names(puzzles).toString());
        // Child 1 is Red Square; its first level button must start a game marked fromHistory that
        // carries that puzzle as JSON.
        puzzles.getChildAt(1).performClick();
        View level = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.pnlLevelButtons)).getChildAt(0);
        level.performClick();
        Intent play = shadowOf(history).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("fromHistory", false));
        assertEquals("red_square", Puzzle.fromJson(new JSONObject(play.getStringExtra("puzzleItem"))).getId());
    }
}
