package com.beldenix;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import cabapi.CabapiServer;

/**
 * The host's part of running the app under Robolectric, for the start command and the tests: the operator's
 * server stand-in, the phone's Google account, identity (ANDROID_ID) and granted permissions, the app's signing
 * certificate, media the phone can play, the services the app starts (Robolectric only records them) and the main
 * looper's time.
 */
public final class Host {
    /** The certificate the installed app is signed with: a debug key made for this host (every app on a phone is signed). */
    private static final String SIGNING_CERTIFICATE = "MIIBhzCCAS6gAwIBAgIJAMa5DuIF88WbMAoGCCqGSM49BAMCMDcxCzAJBgNVBAYTAlVTMRAwDgYDVQQKEwdBbmRyb2lkMRYwFAYD"
            + "VQQDEw1BbmRyb2lkIERlYnVnMCAXDTI2MTIxNzE4MjEyMVoYDzIxMjYxMTIzMTgyMTIxWjA3MQswCQYDVQQGEwJVUzEQMA4GA1UE"
            + "ChMHQW5kcm9pZDEWMBQGA1UEAxMNQW5kcm9pZCBEZWJ1ZzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCyazCrzUf1U7olRIvNu"
            + "1Aj9hgIP8u3i5T/FoBXkRmcQ+LNA+GPQclBZyH83LdUEVQrLsLcXHHOzGS0ZrHfhV7ijITAfMB0GA1UdDgQWBBQGoOtI/njNNXuI"
            + "4HXphasjB0/KWDAKBggqhkjOPQQDAgNHADBEAiBLi4T4ed5F+KKtp+z88X+R5Icfbz5P2W+7rx6ciLklYwIgQTWlKFoBYECYV07d"
            + "92cu2WW/M41u/y4M1KvMdqhZkIU=";
    public final CabapiServer server = CabapiServer.start(0);
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private ActivityController<? extends Activity> activity;

    { // the phone's push services: Play services hands the server's Firebase messages to the app; Pusher's TLS is trusted
        server.fcm = FirebaseMessagingService::deliver;
        System.setProperty("beldenix.pusher.host", server.pusher.host());
        trust(server.pusher.certificate());
    }

    public Host() throws Exception {
        System.setProperty("beldenix.cabapi.url", server.cabapiUrl());
        System.setProperty("beldenix.userinfo.url", server.userinfoUrl());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(Base64.getDecoder().decode(SIGNING_CERTIFICATE))};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0000a11ce001");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The phone has no Play Store app, so nothing serves its billing service.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // The phone's proximity sensor, as its sensor manager reports it (5 cm range, readings 0 near, 5 far).
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
    }

    /** Makes the phone trust the certificate (its default trust store becomes one holding only it). */
    private static void trust(X509Certificate certificate) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("pusher", certificate);
        File file = File.createTempFile("host-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "host".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "host");
    }

    /** Connects or disconnects the phone's network and sends the sticky connectivity broadcast, as the system does. */
    public Host network(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        return this;
    }

    /** Puts a Google account on the phone. */
    public Host googleAccount(String email) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        return this;
    }

    /** Creates the launcher activity from the LAUNCHER intent, as the phone's home screen does. */
    public <T extends Activity> T launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(launcher.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller;
        step();
        return controller.get();
    }

    /** Hands an intent to the running activity as the system does (pause, onNewIntent, resume). */
    public void newIntent(Intent intent) throws Exception {
        activity.pause().newIntent(intent).resume();
        step();
    }

    /** Runs the started services and the main looper until the condition holds; fails after 60 s (a busy machine is slow). */
    public void runUntil(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            step();
        }
    }

    /**
     * One turn: destroys the finished activity and the services the app stopped, starts each service intent the app had sent when the turn
     * began (those sent meanwhile wait for the next turn, so that a request the app sends again on each answer
     * cannot hold the turn), then lets 20 ms pass on the main looper.
     */
    public void step() throws Exception {
        if (activity != null && activity.get().isFinishing() && !activity.get().isDestroyed()) {
            activity.pause().stop().destroy(); // the system destroys a finished activity
        }
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        List<Intent> sent = new ArrayList<>();
        while ((intent = shadow.getNextStartedService()) != null) {
            sent.add(intent);
        }
        for (Intent started : sent) {
            intent = started;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The screen shown in the activity's content area. */
    public static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Ends the app as its process ends (its started services go, the request library forgets it) and stops the server. */
    public void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        try {
            java.lang.reflect.Field managers = RequestManager.class.getDeclaredField("sManagers");
            managers.setAccessible(true);
            ((java.util.List<?>) managers.get(null)).clear();
            // the app's manager singleton too: the next app must not get this app's manager
            java.lang.reflect.Field instance = BeldenixRequestManager.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        server.stop();
    }
}
