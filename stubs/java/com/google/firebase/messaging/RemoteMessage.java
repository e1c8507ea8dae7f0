/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging SDK). The
 * real SDK needs Google Play services and the push servers, which this build and its tests don't
 * have. The public constructor lets a host (e.g. a test) deliver a message to the service.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
