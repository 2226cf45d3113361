// Stand-in for the Google Analytics entry point of play-services-analytics, whose implementation
// is not served to this build. It only hands out recording trackers.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics entry point stand-in. Hands out one recording tracker per tracking id.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

    /** Creates the entry point; use {@link #getInstance(Context)} to get the shared instance. */
    protected GoogleAnalytics() {
    }

    /**
     * Returns the shared instance.
     *
     * @param context any context (unused by the stand-in)
     * @return the single shared instance
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Returns the tracker for a tracking id, creating it on first use.
     *
     * @param trackingId the tracking id
     * @return the same tracker instance for the same id
     */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
