/*
 * Creating the messaging service must store the current instance token under "FCMInstanceID"; the
 * "" default makes a missing value fail whenever the token is non-empty.
 */
package tek.games.net.jigsawpuzzle.modules;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseMessagingServiceTest {

    @Test
    public void aNewTokenIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(CustomFirebaseMessagingService.class).create();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ConfigStore.getInstance(context).getString("FCMInstanceID", ""));
    }
}
