/*
 * Immutable event carrying the changed preference key and its SharedPreferences, so listeners can
 * read the new value directly.
 */
package com.beldenix.events;

import android.content.SharedPreferences;

public class OnPreferenceChanged {

    private final String key;
    private final SharedPreferences prefs;

    public OnPreferenceChanged(String key, SharedPreferences prefs) {
        this.key = key;
        this.prefs= prefs;
    }

    public String getKey() {
        return key;
    }


    public SharedPreferences getPrefs() {
        return prefs;
    }
}
