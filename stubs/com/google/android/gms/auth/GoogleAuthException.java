// Stand-in for Google Play services (the real client needs the Google Play services app): sign-in failure.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
