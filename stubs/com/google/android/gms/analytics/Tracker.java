// Stand-in for Google Play services analytics: a tracker that records nothing; no data is sent.
// The client id ("&cid") is a random UUID kept for the life of the process.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tracker {
    private static final String CLIENT_ID = UUID.randomUUID().toString();

    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
        fields.put("&cid", CLIENT_ID);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        // Dry run: the hit is dropped.
    }
}
