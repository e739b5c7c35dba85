/*
 * When Firebase refreshes the instance token, starts WorkerService with the ACTION_UPDATE_GCM
 * action and leaves the token update itself to that service.
 */
package com.beldenix.service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class BeldenixIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        Intent workerIntent = new Intent(this, WorkerService.class);
        workerIntent.setAction("ACTION_UPDATE_GCM");
        startService(workerIntent);
    }
}
