// Stand-in for the Firebase Cloud Messaging RemoteMessage, read from the message bundle: "from",
// the notification body under "gcm.notification.body", and every other string entry as data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        String body = bundle.getString("gcm.notification.body");
        notification = body != null ? new Notification(body) : null;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Keys such as collapse_key or message_type stay in data here; Firebase's getData
            // leaves them out.
            if (value instanceof String && !key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
