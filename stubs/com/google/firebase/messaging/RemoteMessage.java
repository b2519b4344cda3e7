/*
 * getData here keeps a "message_type" extra, which the library's RemoteMessage leaves out of the
 * data, along with "from" and "collapse_key".
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for Firebase Cloud Messaging's message: read from the extras FCM delivers ("from",
 * "gcm.notification.title"/"gcm.notification.body" for the notification part, every other plain
 * key is data).
 */
public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = (extras != null) ? extras : new Bundle();
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                    && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** null when the message has no notification part. */
    public Notification getNotification() {
        if (extras.getString("gcm.notification.title") == null
                && extras.getString("gcm.notification.body") == null) {
            return null;
        }
        return new Notification(extras.getString("gcm.notification.title"),
                extras.getString("gcm.notification.body"));
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
