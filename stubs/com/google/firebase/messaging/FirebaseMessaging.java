package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * STAND-IN for Firebase Cloud Messaging's client (the real one needs the maker's Firebase project
 * and Google's servers). It keeps the topics this device is subscribed to; nothing is sent.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }
}
