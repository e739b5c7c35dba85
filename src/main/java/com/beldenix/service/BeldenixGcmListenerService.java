/*
 * Relays each incoming Firebase push message to the app's request layer. onCreate injects the
 * request manager through RoboGuice, and onMessageReceived calls it directly, so the injection
 * must run first; onDestroy tears the injector down again. Each message's data map is copied key
 * by key into a Bundle of strings and passed to the request manager as an incoming-push request,
 * with no callback. The scoped-object map fulfils the RoboContext contract, which RoboGuice uses
 * to hold context-scoped instances.
 */
package com.beldenix.service;

import android.os.Bundle;

import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

public class BeldenixGcmListenerService extends FirebaseMessagingService implements RoboContext {

    // region Injection

    @Inject
    BeldenixRequestManager requestManager;

    // endregion

    // region Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        RoboGuice.getInjector(this).injectMembers(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RoboGuice.destroyInjector(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Bundle extras = new Bundle();
        for (String key : message.getData().keySet()) {
            String value = message.getData().get(key);
            extras.putString(key, value);
        }
        requestManager.execute(BeldenixRequestFactory.incomingPushMessage(extras), null);

    }

    // endregion

    // region RoboContext Implementation

    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }

    // endregion
}
