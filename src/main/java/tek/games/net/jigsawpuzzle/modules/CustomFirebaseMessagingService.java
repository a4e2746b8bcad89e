/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed registration token is logged and saved
 * under the "FCMInstanceID" key of ConfigStore. Each incoming message has its sender, its data map
 * and its notification body logged at debug level.
 */
package tek.games.net.jigsawpuzzle.modules;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.storage.AppUtils;
import app.storage.ConfigStore;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Writes through the context-wide ConfigStore instance, so each refreshed token overwrites the
     * previous one under the same key.
     */
    private void storeFcmToken(String token) {
        ConfigStore cfg = ConfigStore.getInstance(getApplicationContext());
        cfg.putString("FCMInstanceID", token);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        AppUtils.logInfo("CustomFirebaseMessagingService", "Refreshed token: " + token);

        storeFcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Logged for every message, before either payload check, so a message with neither payload
        // still leaves this line.
        AppUtils.logDebug("CustomFirebaseMessagingService", "From: " + remoteMessage.getFrom());

        // handleDataPayload runs only when getData() has at least one entry. An empty result skips
        // both the log line and the handler.
        if (remoteMessage.getData().size() > 0) {
            AppUtils.logDebug("CustomFirebaseMessagingService", "Message data payload: " + remoteMessage.getData());

            handleDataPayload();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppUtils.logDebug("CustomFirebaseMessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            AppUtils.logDebug("CustomFirebaseMessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    private void handleDataPayload() {
    }

}
