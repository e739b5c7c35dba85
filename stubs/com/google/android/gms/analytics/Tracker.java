// Stand-in for Google Play services analytics (the real client needs the Google Play services app): keeps what it is sent.
package com.google.android.gms.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    private final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();
    private volatile String clientId;
    private volatile String referrer;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }

    /** Every hit sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
