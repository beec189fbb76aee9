// Stands in for Google Analytics (com.google.android.gms.analytics): keeps the hits sent in a
// list instead of sending them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Every later hit carries this screen name.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        final Map<String, String> hit = new HashMap<>(params);
        hit.put(HitBuilders.TRACKING_ID, trackingId);
        if (screenName != null) {
            hit.put(HitBuilders.SCREEN_NAME, screenName);
        }
        hits.add(hit);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
