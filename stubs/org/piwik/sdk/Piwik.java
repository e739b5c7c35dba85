// Stand-in for the Piwik analytics SDK: logs what it gets, sends nothing.
package org.piwik.sdk;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class Piwik {
    private static final Piwik instance = new Piwik();

    public static Piwik getInstance(Context context) {
        return instance;
    }

    public Tracker newTracker(String trackerUrl, int siteId) throws MalformedURLException {
        return new Tracker(new URL(trackerUrl), siteId);
    }
}
