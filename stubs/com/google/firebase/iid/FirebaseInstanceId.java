// Stand-in for Firebase (the real client needs the Google Play services app): a random token, made once per install.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Drops the token, so that getToken makes a new one (as after a refresh). */
    public synchronized void deleteInstanceId() {
        Application app = ActivityThread.currentApplication();
        if (app != null) app.getSharedPreferences("stub-instance-id", 0).edit().clear().apply();
        token = null;
    }

    /** Kept in the app's private preferences (per process only if there is no application yet). */
    public synchronized String getToken() {
        if (token == null) {
            Application app = ActivityThread.currentApplication();
            SharedPreferences prefs = app == null ? null : app.getSharedPreferences("stub-instance-id", 0);
            token = prefs == null ? null : prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (prefs != null) prefs.edit().putString("token", token).apply();
            }
        }
        return token;
    }
}
