/*
 * Robolectric test that, after consent is requested and no rewarded video has loaded,
 * showRewardedVideo reports through onError alone.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {

    @Test
    public void withoutLoadedVideoTheListenerHearsAnError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentManager.requestConsent(activity);
        ConsentManager manager = ConsentManager.getInstance(activity);
        // Precondition: no video is loaded, so the error path is the one under test.
        assertFalse(manager.isVideoReady());

        final List<String> heard = new ArrayList<>();
        manager.showRewardedVideo(activity, 40, new ConsentManager.RewardedVideoListener() {
            @Override
            public void onWatched() {
                heard.add("watched");
            }

            @Override
            public void onClosed() {
                heard.add("closed");
            }

            @Override
            public void onError(Exception e) {
                heard.add("error");
            }
        });
        // Comparing the whole list shows that, by the time showRewardedVideo returned, the error
        // had arrived exactly once and neither watched nor closed had been called.
        assertEquals("[error]", heard.toString());
    }
}
