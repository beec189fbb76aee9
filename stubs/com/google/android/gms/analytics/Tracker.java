// Stands in for Google Analytics (com.google.android.gms.analytics): takes the hits and sends
// nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker(String trackingId) {
    }

    public void setScreenName(String screenName) {
    }

    /**
     * Drops the hit; the library dispatches it.
     */
    public void send(Map<String, String> params) {
    }
}
