/*
 * Turns SharedPreferences changes into events on the injected EventManager while the owning screen
 * is resumed. onCreate fetches the app's preferences, onResume registers the listener and onPause
 * unregisters it; the null checks make resume or pause do nothing if create has not yet run. A
 * change to PREFERENCE_DIALER_NUMBER fires OnDialNumberChanged with the new string value, and any
 * other key fires OnPreferenceChanged carrying the preferences.
 */
package com.beldenix.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldenix.BeldenixApplication;
import com.beldenix.events.OnDialNumberChanged;
import com.beldenix.events.OnPreferenceChanged;
import com.google.inject.Inject;

import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.event.EventManager;
import roboguice.event.Observes;

public class PreferenceMonitor {
    @Inject
    Context context;

    @Inject
    EventManager eventManager;

    private SharedPreferences prefs;

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, and unregistering
     * needs the same instance that was registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if("PREFERENCE_DIALER_NUMBER".equals(key)) eventManager.fire(new OnDialNumberChanged(context, PreferenceMonitor.this.prefs.getString(key, "")));
            else eventManager.fire(new OnPreferenceChanged(key, PreferenceMonitor.this.prefs));
        }
    };

    void onCreate(@Observes OnCreateEvent onCreateEvent) {
        prefs = BeldenixApplication.getSharedPreferences(context);
    }

    void onResume(@Observes OnResumeEvent onResumeEvent) {
        if (prefs != null) prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    void onPause(@Observes OnPauseEvent onPauseEvent) {
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
