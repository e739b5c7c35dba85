/*
 * Watches call-end events and, when the logged call is a missed one, records it through
 * BeldenixOperation and fires a global OnUpdateTrayIcon event so the tray icon can refresh.
 */
package com.beldenix.service;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog.Calls;

import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.events.OnCallEnd;
import com.beldenix.events.OnUpdateTrayIcon;
import com.beldenix.events.SystemWideEvent;

import javax.inject.Inject;
import javax.inject.Named;

import roboguice.event.EventManager;
import roboguice.event.Observes;

public class MissingCallNotification {
    @Inject
    Context context;

    @Inject
    @Named("GlobalEventManager")
    private EventManager globalEventManager;

    void onCallEnd(@Observes OnCallEnd callEndEvent) {
        if (callEndEvent != null) {
            ContentValues cv = callEndEvent.getCalllog();
            // The containsKey check matters because getAsInteger returns null for a missing key,
            // and comparing that null with the int constant would unbox it and throw.
            if (cv != null && cv.containsKey(Calls.TYPE) && Calls.MISSED_TYPE == cv.getAsInteger(Calls.TYPE)) {
                BeldenixOperation.addMissingNumber(context);
                SystemWideEvent.fire(globalEventManager, new OnUpdateTrayIcon());
            }
        }
    }
}
