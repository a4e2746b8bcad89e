package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.storage.AppUtils;
import app.storage.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class IntroLoadingActivityReferrerTest {

    @Test
    public void aMarketReferrerExtraSetsTheInstallSource() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore config = ConfigStore.getInstance(context);
        config.putString("appUsageCounter", "1");
        config.putString("appInstallSource", "");
        config.putString("install_referrer", "");
        Intent launch = new Intent(context, IntroLoadingActivity.class)
                .putExtra("market_referrer", AppUtils.encrypt("share", "orgShare|friend"));

        Robolectric.buildActivity(IntroLoadingActivity.class, launch).setup();
        for (long end = System.currentTimeMillis() + 20000; config.getString("appInstallSource", "").isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("organicShare", config.getString("appInstallSource", ""));
    }
}
