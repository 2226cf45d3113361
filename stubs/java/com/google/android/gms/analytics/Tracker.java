// Stand-in for the Google Analytics tracker of play-services-analytics, whose implementation is
// not served to this build. It sends nothing: it records the hits it is given so a run or a test
// can inspect them.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recording tracker stand-in. Hits are kept in memory and logged, never sent.
 */
public class Tracker {

    /** The tracking id this tracker was created for. */
    public final String trackingId;

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    private volatile String screenName;

    /**
     * Creates a tracker.
     *
     * @param trackingId the tracking id
     */
    public Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Sets the current screen name ("&cd") carried by later hits.
     *
     * @param screenName the screen name, or null to clear it
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Records a copy of a hit, adding the current screen name if the hit has none.
     *
     * @param hit the hit fields
     */
    public void send(Map<String, String> hit) {
        Map<String, String> copy = hit == null
                ? new HashMap<String, String>()
                : new HashMap<String, String>(hit);
        String screen = screenName;
        if (screen != null && !copy.containsKey("&cd")) copy.put("&cd", screen);
        synchronized (hits) {
            hits.add(copy);
        }
        Log.d("Tracker", "hit " + trackingId + " " + copy);
    }

    /**
     * Returns the hits recorded so far.
     *
     * @return a snapshot copy of the recorded hits
     */
    public List<Map<String, String>> hits() {
        synchronized (hits) {
            List<Map<String, String>> snapshot = new ArrayList<Map<String, String>>(hits.size());
            for (Map<String, String> hit : hits) snapshot.add(new HashMap<String, String>(hit));
            return snapshot;
        }
    }
}
