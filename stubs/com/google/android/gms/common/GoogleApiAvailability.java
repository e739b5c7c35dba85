// Stand-in for Google Play services (the real client needs the Google Play services app): services are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
