/*
 * Checks app start through the intro. startApp sets the usage count and runs the intro with
 * AppStartRunner.finishStart. It then requires that the puzzle list opened and the progress label
 * reached 100%. A first start shows the bundled catalogue. A returning start fetches the catalogue
 * from a local server and saves it. A screen opened before the state is loaded hands over to the
 * intro.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.api.PuzzleApi;
import app.progress.GameState;
import app.storage.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import puzzleserver.PuzzleServer;
import tek.games.net.jigsawpuzzle.AppStartRunner;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class IntroLoadingActivityTest
{
    private static final String FEATURED = "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1";
    private final Context context = RuntimeEnvironment.getApplication();

    private Intent startApp(int usageCount) throws Exception
    {
        ConfigStore.getInstance(context).putString("appUsageCounter", String.valueOf(usageCount));
        IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
        Intent next = AppStartRunner.finishStart(intro);
        // This holds only if the intro finished within finishStart's 30 s.
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Loading 100%", ((TextView) intro.findViewById(R.id.lblPleaseWait)).getText().toString());
        return next;
    }

    @Test
    public void firstStartOpensThePuzzleList() throws Exception
    {
        Intent next = startApp(1);
        PuzzleListActivity list = Robolectric.buildActivity(PuzzleListActivity.class, next).setup().get();
        // A short settle lets the list bind its section rows before their texts are read.
        AppStartRunner.settle(list, 300, Duration.ofMillis(25));
        assertTrue(AppStartRunner.texts(list.findViewById(R.id.lstPuzzleSections)).contains("Featured"));
    }

    @Test
    public void returningStartRefreshesFromTheServerFirst() throws Exception
    {
        PuzzleServer server = new PuzzleServer(new File("stubs/puzzleserver/data"));
        PuzzleApi.baseUrl = "http://127.0.0.1:" + server.start(0) + "/";
        try
        {
            startApp(2);
            // the server's catalogue has a sixth featured puzzle, the bundled one five
            assertEquals(6, GameState.getInstance(context).getSection(FEATURED).getPuzzles().size());
            // and is kept for the next start
            assertEquals(6, GameState.load(context, null).getSection(FEATURED).getPuzzles().size());
        }
        finally
        {
            // Restored to 1 so that later tests which start the app still run as a first launch.
            ConfigStore.getInstance(context).putString("appUsageCounter", "1");
            server.stop();
        }
    }

    @Test
    public void aScreenOpenedBeforeTheStateIsLoadedGoesToTheIntro() throws Exception
    {
        Field loaded = GameState.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // The static flag is forced to false to open a screen before the intro has loaded the
        // state; finally sets it back for other tests.
        loaded.set(null, false);
        try
        {
            PuzzleHistoryActivity history = Robolectric.buildActivity(PuzzleHistoryActivity.class).setup().get();
            assertTrue(history.isFinishing());
            assertEquals(IntroLoadingActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
            // The intro must not redirect to itself, or the app would never get past it.
            assertFalse(Robolectric.buildActivity(IntroLoadingActivity.class).setup().get().isFinishing());
        }
        finally
        {
            loaded.set(null, true);
        }
    }
}
