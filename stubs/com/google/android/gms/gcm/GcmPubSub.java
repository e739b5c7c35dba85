// Stand-in for Google Play services (the real client needs the Google Play services app): GCM topic subscriptions (only provided for injection).
package com.google.android.gms.gcm;

import android.content.Context;

public class GcmPubSub {
    private static final GcmPubSub instance = new GcmPubSub();

    public static GcmPubSub getInstance(Context context) {
        return instance;
    }
}
