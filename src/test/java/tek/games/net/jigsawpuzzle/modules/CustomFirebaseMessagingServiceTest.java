package tek.games.net.jigsawpuzzle.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.AppUtils;
import app.storage.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseMessagingServiceTest {

    @Test
    public void aNewTokenIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(CustomFirebaseMessagingService.class).create();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ConfigStore.getInstance(context).getString("FCMInstanceID", ""));
    }

    @Test
    public void aMessageReachesOnMessageReceived() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-7").putExtra("offer", "coins");
        Robolectric.buildService(CustomFirebaseMessagingService.class, event).create().startCommand(0, 1);
        assertTrue(AppUtils.getLogs().contains("From: sender-7"));
        assertTrue(AppUtils.getLogs().contains("offer=coins"));
    }
}
