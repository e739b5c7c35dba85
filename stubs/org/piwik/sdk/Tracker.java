// Stand-in for the Piwik analytics SDK: logs what it gets, sends nothing.
package org.piwik.sdk;

import android.util.Log;

import java.net.URL;

public class Tracker {
    private static final String TAG = "Piwik";
    private final String name;

    Tracker(URL url, int siteId) {
        name = url + "#" + siteId;
    }

    public void setApplicationDomain(String domain) {
        Log.d(TAG, name + " application domain " + domain);
    }

    /**
     * Logged only; unlike Piwik, later tracked events omit this id.
     */
    public void setUserId(String userId) {
        Log.d(TAG, name + " user id " + userId);
    }

    public void setVisitorId(String visitorId) {
        Log.d(TAG, name + " visitor id " + visitorId);
    }

    public void track(TrackMe trackMe) {
        Log.d(TAG, name + " track " + trackMe);
    }
}
