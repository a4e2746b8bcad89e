/*
 * Checks the reminder path after the player has been away a long time. The test calls the alarm
 * receiver directly, then checks that a notification was posted and a next alarm was scheduled. It
 * then replays a tap on that notification through the intro into the puzzle list, which must
 * credit 200 coins. A second, ordinary launch must credit nothing more. runIntro polls the intro
 * until it starts its next screen.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.progress.GameState;
import tek.games.net.jigsawpuzzle.modules.NotificationLookUpAlarmReceiver;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
    /**
     * The ID the receiver is expected to post its first reminder under; it must match the
     * receiver's own value.
     */
    private static final int STAGE1_ID = 436284;
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the intro until it opens the next screen, and returns that intent. */
    private Intent runIntro(Intent launch) throws Exception {
        IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class, launch).setup().get();
        // Capped at 30 s of real time with 20 ms sleeps, so work off the main thread can finish
        // while each round moves the looper clock 50 ms.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(intro).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new AssertionError("the intro opened nothing");
    }

    @Test
    public void anAlarmAfterALongAbsencePostsTheRewardAndTheIntroGrantsItOnce() throws Exception {
        ConfigStore config = ConfigStore.getInstance(context);
        // Settings are stored as strings; the counters are reset so notifications from earlier
        // tests cannot block a new one.
        config.putString("allowLocalNotifications", "true");
        config.putString("appLastNotificationId", "0");
        config.putString("appLastNotificationTime", "0");
        config.putString("unOpenedNotificationsCount", "0");
        // Last use is set 7 × 86,400,000 = 604,800,000 ms ago, which counts as a long absence.
        config.putString("appLastUsageTime", String.valueOf(System.currentTimeMillis() - 7 * 86400000L));

        new NotificationLookUpAlarmReceiver().onReceive(context, new Intent(context, NotificationLookUpAlarmReceiver.class));

        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(STAGE1_ID);
        assertNotNull(posted);
        assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        int coins = GameState.load(context, null).getCoins();
        // The saved intent of the PendingIntent is what a tap would launch, reward extras
        // included.
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        Robolectric.buildActivity(PuzzleListActivity.class, runIntro(tapped)).setup();
        // The baseline was read before the tap, so the +200 must come from the tap launch.
        assertEquals(coins + 200, GameState.getInstance(context).getCoins());

        // A launch with no notification extras must leave the balance unchanged, so the reward is
        // paid only once.
        Robolectric.buildActivity(PuzzleListActivity.class, runIntro(new Intent(context, IntroLoadingActivity.class))).setup();
        assertEquals(coins + 200, GameState.getInstance(context).getCoins());
    }
}
