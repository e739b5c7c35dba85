package com.beldenix.service.sync;

import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.inject.Inject;

import roboguice.service.RoboService;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class BeldenixSyncAuthenticatorService extends RoboService {

    /**
     * The framework binds here to reach the account authenticator. The binder comes from the
     * injected authenticator.
     */
    @Inject BeldenixSyncAuthenticator authenticator;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
