// Stand-in for the Firebase Cloud Messaging service base class. No messages arrive from a server:
// when the service is created it hands over the token made on this machine (FirebaseInstanceId),
// and a message is delivered when the service is started with its extras (the MESSAGING_EVENT intent).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs at every creation, so the same token recurs; Firebase calls onNewToken only for a
        // new token.
        onNewToken(FirebaseInstanceId.getInstance().getToken());
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
