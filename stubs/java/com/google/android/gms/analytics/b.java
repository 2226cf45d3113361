// Stand-in for the Google Analytics entry point (com.google.android.gms.analytics.GoogleAnalytics,
// obfuscated as "b"), which is not available in this build. It only hands out recording trackers.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics entry point stand-in. Hands out one recording tracker per tracking id.
 */
public class b {

    private static b instance;

    private final Map<String, e> trackers = new HashMap<String, e>();

    /** Creates the entry point; use {@link #a(Context)} to get the shared instance. */
    protected b() {
    }

    /**
     * Returns the shared instance.
     *
     * @param context any context (unused by the stand-in)
     * @return the single shared instance
     */
    public static synchronized b a(Context context) {
        if (instance == null) instance = new b();
        return instance;
    }

    /**
     * Returns the tracker for a tracking id, creating it on first use.
     *
     * @param trackingId the tracking id
     * @return the same tracker instance for the same id
     */
    public synchronized e a(String trackingId) {
        e tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new e(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
