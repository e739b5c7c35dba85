// Stand-in for Firebase (the real client needs the Google Play services app): deliver() is the phone's push service
// (Play services); the host calls it with each message a server sends through Firebase. A message for this install's
// token starts the app's messaging service, as Play services does, and onStartCommand hands it to onMessageReceived.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** A message sent to token; one for another token (e.g. a deleted one) is dropped, as Firebase drops it. */
    public static void deliver(String token, Map<String, String> data) {
        Application app = ActivityThread.currentApplication();
        if (app == null || !token.equals(FirebaseInstanceId.getInstance().getToken())) return;
        Intent intent = new Intent(MESSAGING_EVENT).setPackage(app.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        new Handler(Looper.getMainLooper()).post(() -> {
            ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
            if (service != null) app.startService(intent.setClassName(app, service.serviceInfo.name));
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : intent.getExtras().keySet()) data.put(key, intent.getStringExtra(key));
            onMessageReceived(new RemoteMessage(data));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
