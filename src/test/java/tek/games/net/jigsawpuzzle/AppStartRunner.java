/*
 * Walks the app's screen chain for a person to look at, not for assertions. It serves the
 * catalogue from a local PuzzleServer on a free port and points PuzzleApi's URLs at it. It starts
 * the intro, then builds each screen that the previous one starts and records every screen's texts
 * and picture. finishStart and settle drive the main looper against a real-time limit, and texts
 * collects visible text; the intro and puzzle list tests reuse all three.
 */
package tek.games.net.jigsawpuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.PuzzleApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import puzzleserver.PuzzleServer;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/**
 * Starts the app as the launcher does, with the puzzle server stand-in running on this machine,
 * and shows what it shows: for each screen that opens, its texts on the console and a screenshot
 * in target/screens/. Surefire's default names leave it out of the tests; run it with
 * mvn test -Dtest=AppStartRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartRunner
{
    @Test
    public void startTheApp() throws Exception
    {
        PuzzleServer server = new PuzzleServer(new File("stubs/puzzleserver/data"));
        // start(0) binds any free port and returns it; the trailing '/' lets the API add relative
        // paths.
        PuzzleApi.baseUrl = "http://127.0.0.1:" + server.start(0) + "/";
        PuzzleApi.imageBaseUrl = PuzzleApi.baseUrl + "images/";
        File folder = new File("target/screens");
        folder.mkdirs();
        try
        {
            Activity screen = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
            Intent next = finishStart(screen);
            // The number leads each file name, so the screenshots sort in the order the screens
            // opened.
            for(int number = 1; ; number++)
            {
                show(screen, new File(folder, number + "-" + screen.getClass().getSimpleName() + ".png"));
                // The stop at the ninth screen ends the loop even when the screens keep starting
                // one another.
                if(next == null || number == 9)
                    break;
                // The class named in the intent is loaded by reflection; asSubclass throws
                // ClassCastException if it is not an Activity.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // Each later screen gets time to load its images and end its animations.
                next = settle(screen, 2500, Duration.ofMillis(100));
            }
        }
        finally
        {
            // The server is stopped in finally, so a screen that throws does not leave its port
            // bound.
            server.stop();
        }
    }

    /**
     * Lets the intro run its startup, which it begins after 750 ms, and returns the screen it
     * opens (null after 30 s). The choreographer is paused, so its frames move the looper's clock
     * no further than these steps of 1 ms, and the start ends the normal way, not by the intro's
     * 7-second cap.
     */
    public static Intent finishStart(Activity intro) throws InterruptedException
    {
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        return settle(intro, 30000, Duration.ofMillis(1));
    }

    /**
     * Runs the main looper, its clock moving by step each round, until the screen starts another
     * one (returned) or millis of real time pass (null).
     */
    public static Intent settle(Activity screen, long millis, Duration step) throws InterruptedException
    {
        // idleFor moves only the simulated clock, while network and disk threads need real time;
        // e.g. settle(screen, 2500, 100 ms) waits at most about 2.5 s and moves the clock 100 ms
        // per 25 ms sleep.
        for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(25))
        {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // getNextStartedActivity takes the intent out of the shadow's queue, so a later call
            // returns a newer intent or null.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if(next != null)
                return next;
        }
        return null;
    }

    /**
     * The texts of the shown text views under view, in layout order.
     */
    public static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
        // isShown is false when the view or any ancestor is hidden; empty texts are skipped.
        if(view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        // Non-groups fail the loop condition at once; recursing before moving to the next sibling
        // gives depth-first layout order.
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static void show(Activity screen, File file) throws Exception
    {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + texts(screen.getWindow().getDecorView()));
        save(screen.getWindow().getDecorView(), file);
        for(Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // getShownDialogs also keeps dialogs that have since been dismissed, so only those
            // still showing are recorded.
            if(!dialog.isShowing())
                continue;
            View view = dialog.getWindow().getDecorView();
            System.out.println("   dialog: " + texts(view));
            save(view, new File(file.getPath().replace(".png", "-dialog.png")));
        }
    }

    private static void save(View view, File file) throws Exception
    {
        // createBitmap rejects a zero width or height, which a view that was never laid out would
        // have, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try(FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }
}
