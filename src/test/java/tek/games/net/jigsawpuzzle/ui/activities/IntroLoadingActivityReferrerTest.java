/*
 * Checks that the intro records an install source on first launch from each of three referrer
 * forms. The referrer can come as a "market_referrer" extra, as an encrypted "q" inside a deep
 * link passed as a "link" parameter, or as a direct "referrer" parameter. Each payload is
 * "<kind>|friend", encrypted with the key "share". "orgShare" is stored as "organicShare"; the
 * other kinds are stored as they are.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the intro on a first launch and returns the install source it stores (20 s at most). */
    private String installSourceAfterStart(Intent launch) throws Exception {
        ConfigStore config = ConfigStore.getInstance(context);
        // A usage count of 1 marks a first launch; the source and referrer are cleared so a value
        // from an earlier test cannot end the wait at once.
        config.putString("appUsageCounter", "1");
        config.putString("appInstallSource", "");
        config.putString("install_referrer", "");
        Robolectric.buildActivity(IntroLoadingActivity.class, launch).setup();
        // The wait ends once a source is stored or after 20 s; on timeout "" is returned and the
        // assertion fails.
        for (long end = System.currentTimeMillis() + 20000; config.getString("appInstallSource", "").isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return config.getString("appInstallSource", "");
    }

    @Test
    public void aMarketReferrerExtraSetsTheInstallSource() throws Exception {
        Intent launch = new Intent(context, IntroLoadingActivity.class)
                .putExtra("market_referrer", AppUtils.encrypt("share", "orgShare|friend"));
        assertEquals("organicShare", installSourceAfterStart(launch));
    }

    @Test
    public void anInvitationLinkSetsTheInstallSource() throws Exception {
        Uri deepLink = Uri.parse("https://puzzles.example/invite").buildUpon()
                .appendQueryParameter("q", AppUtils.encrypt("share", "inviteShare|friend")).build();
        // The deep link is itself a query value, so its own "q" parameter arrives URL-encoded
        // inside "link".
        Uri link = Uri.parse("https://invite.example/").buildUpon().appendQueryParameter("link", deepLink.toString()).build();
        assertEquals("inviteShare", installSourceAfterStart(new Intent(context, IntroLoadingActivity.class).setData(link)));
    }

    @Test
    public void aLinkWithoutAnInvitationStillSetsTheInstallSource() throws Exception {
        Uri link = Uri.parse("https://puzzles.example/open").buildUpon()
                .appendQueryParameter("referrer", AppUtils.encrypt("share", "scoreShare|friend")).build();
        assertEquals("scoreShare", installSourceAfterStart(new Intent(context, IntroLoadingActivity.class).setData(link)));
    }
}
