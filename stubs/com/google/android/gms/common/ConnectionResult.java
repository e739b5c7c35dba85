// Stand-in for Google Play services (the real client needs the Google Play services app): services are always available.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
