// Stand-in for Google Play services (the real client needs the Google Play services app): instance id (only injected by the app).
package com.google.android.gms.iid;

import android.content.Context;

public class InstanceID {
    private static final InstanceID instance = new InstanceID();

    public static InstanceID getInstance(Context context) {
        return instance;
    }
}
