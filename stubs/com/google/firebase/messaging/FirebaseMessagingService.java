// Stand-in for the Firebase Cloud Messaging service base class. No messages arrive from a server:
// when the service is created it hands over the token made on this machine (FirebaseInstanceId),
// and messages are delivered by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        onNewToken(FirebaseInstanceId.getInstance().getToken());
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
