// Stand-in for Google Play services analytics: the library is not available here, so this keeps
// only the members the app calls. Trackers made here are dry runs; no data is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        // Every tracker is a dry run already.
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
