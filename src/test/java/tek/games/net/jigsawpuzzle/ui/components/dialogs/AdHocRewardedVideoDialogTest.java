/*
 * Runs a returning-reward round on the puzzle list under Robolectric: it arms RewardedAd so the
 * next video load succeeds, reloads the video, then opens the reward dialog, watches the video and
 * collects. RewardedAd answers loads and shows through tasks posted to the main looper, so each
 * step is followed by idle() before the next click or check. The checks expect 30 more coins and a
 * watched-video count of exactly one after starting from zero.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.ads.ConsentManager;
import app.progress.GameState;
import app.storage.ConfigStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

@RunWith(RobolectricTestRunner.class)
public class AdHocRewardedVideoDialogTest {

    /**
     * idleFor moves the looper clock on one second and runs every task due by then, which is where
     * RewardedAd's load and show callbacks run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aWatchedVideoPaysTheRoundsCoinsOnCollect() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore.getInstance(context).putString("numberOfWatchedRewardedVideos", "0");
        GameState state = GameState.load(context, null);
        PuzzleListActivity list = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        // Must come before reloadVideo: RewardedAd reads and clears this flag when loadAd is
        // called, so only that next load succeeds.
        RewardedAd.answerNextVideoWatchedForTest();
        ConsentManager.getInstance(list).reloadVideo();
        idle();
        int coins = state.getCoins();

        list.findViewById(R.id.btnReturningReward).performClick();
        idle();
        View dialog = list.findViewById(R.id.rewardedVideoDialog);
        dialog.findViewById(R.id.btnWatchVideo).performClick();
        idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnCollectCoins).getVisibility());
        dialog.findViewById(R.id.btnCollectCoins).performClick();
        idle();

        assertEquals(coins + 30, state.getCoins());
        assertEquals(1, ConfigStore.getInstance(context).getInt("numberOfWatchedRewardedVideos", 0));
        // no second video is ready, so the round goes on with the exit button
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnExit).getVisibility());
    }
}
