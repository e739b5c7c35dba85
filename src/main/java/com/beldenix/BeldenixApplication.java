package com.beldenix;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.MD5;
import com.beldenix.annotations.SHA256;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetSipInfo;
import com.beldenix.fragments.base.ContextID;
import com.beldenix.fragments.base.ContextIDMapper;
import com.beldenix.fragments.base.FrameContext;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.service.WorkerService;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.util.Modules;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Named;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.inject.ContextSingleton;

/**
 * The application: sets up the RoboGuice injector with the app's bindings, the notification
 * channels and the resources the SIP engine and the reporters need, and keeps the app-wide helpers
 * (preferences, targeted dialogs).
 */
public class BeldenixApplication extends Application {

    public static boolean DEBUG_MODE = false;

    /**
     * Handler of the main thread.
     */
    public static final Handler GBH = new Handler(Looper.getMainLooper());

    public static final String BELDENIX_MAIN_CHANNEL = "BELDENIX_MAIN_CHANNEL";
    public static final String BELDENIX_CALL_CHANNEL = "BELDENIX_CALL_CHANNEL";
    public static final String BELDENIX_URGENT_CHANNEL = "BELDENIX_URGENT_CHANNEL";

    /**
     * Maps the ids that targeted fragments carry in their arguments to the live target contexts.
     */
    private static ContextIDMapper contextIDMapper;

    @Inject
    @Named("GlobalEventManager")
    EventManager globalEventManager;

    /**
     * Injected at start, so the request manager is created with the application context.
     */
    @Inject
    BeldenixRequestManager requestManager;

    @Override
    public void onCreate() {
        super.onCreate();
        DEBUG_MODE = BeldenixOperation.getHiddenDebugModeActive(this);

        // The app's bindings replace RoboGuice's defaults where both bind a type (Activity and
        // FragmentManager).
        RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                Modules.override(RoboGuice.newDefaultRoboModule(this)).with(new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Activity.class).toProvider(ActivityProvider.class).in(ContextSingleton.class);
                        bind(MainActivity.class).toProvider(MainActivityProvider.class).in(ContextSingleton.class);
                        bind(FragmentManager.class).toProvider(FragmentManagerProvider.class);
                        bind(Fragment.class).toProvider(FragmentProvider.class);
                        bind(ClipboardManager.class).toProvider(ClipboardManagerProvider.class);
                        bind(InstanceID.class).toProvider(InstanceIDProvider.class);
                        bind(GcmPubSub.class).toProvider(GcmPubSubProvider.class);
                        bind(NotificationManagerCompat.class).toInstance(NotificationManagerCompat.from(BeldenixApplication.this));
                        bind(MessageDigest.class).annotatedWith(MD5.class).toProvider((Provider<MessageDigest>) () -> digest("MD5"));
                        bind(MessageDigest.class).annotatedWith(SHA256.class).toProvider((Provider<MessageDigest>) () -> digest("SHA-256"));
                        bind(BeldenixRequestManager.class).toInstance(BeldenixRequestManager.from(BeldenixApplication.this));
                    }
                }));
        RoboGuice.getInjector(this).injectMembers(this);
        contextIDMapper = RoboGuice.getInjector(this).getInstance(ContextIDMapper.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(BELDENIX_MAIN_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel(BELDENIX_CALL_CHANNEL, getString(R.string.calls), NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel(BELDENIX_URGENT_CHANNEL, getString(R.string.warning), NotificationManager.IMPORTANCE_HIGH));
        }

        WorkerService.prepareResources(this);
        ReporterHelper.init(this);
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store the settings screen writes.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Boolean setting keyed by the string resource that names it.
     */
    public static boolean getPreferenceValue(Context context, int stringResKey, boolean def) {
        return getSharedPreferences(context).getBoolean(context.getString(stringResKey), def);
    }

    public static void setPreferenceValue(Context context, int stringResKey, boolean value) {
        getSharedPreferences(context).edit().putBoolean(context.getString(stringResKey), value).apply();
    }

    /**
     * The SIP account has to be fetched again when none is cached or when its encryption differs
     * from the secure-SIP setting.
     */
    public static boolean shouldFixSipProfile(Context context) {
        return !GetSipInfo.hasSipAccount(context) || GetSipInfo.isSecure(context) != GetSipInfo.getSecureMode(context);
    }

    /**
     * True on emulators and other simulated devices (Robolectric included).
     */
    public static boolean isRunningEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("robolectric") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk");
    }

    public static void showTargetedFragment(Context context, Class<? extends DialogFragment> fragmentClass) {
        showTargetedFragment(context, fragmentClass, null);
    }

    public static void showTargetedFragment(Context context, Class<? extends DialogFragment> fragmentClass, Bundle args) {
        showTargetedFragment(context, fragmentClass, args, 0);
    }

    public static void showTargetedFragment(Context context, Class<? extends DialogFragment> fragmentClass, Bundle args, int requestCode) {
        showTargetedFragment(context, fragmentClass, args, requestCode, null);
    }

    /**
     * Shows a new instance of the dialog class on the fragment manager of the context's activity.
     * The dialog's results go to the context, see getTargetContext.
     */
    public static void showTargetedFragment(Context context, Class<? extends DialogFragment> fragmentClass, Bundle args, int requestCode, String tag) {
        DialogFragment fragment = (DialogFragment) Fragment.instantiate(context, fragmentClass.getName(), args != null ? args : new Bundle());
        setTargetContext(fragment, context, requestCode);
        fragment.show(RoboGuice.getInjector(context).getInstance(FragmentManager.class), tag);
    }

    /**
     * Records the target in the fragment's arguments by its ContextID, so it is found again after
     * both are recreated. Only contexts with a ContextID (fragments and dialogs) can be targets.
     */
    public static void setTargetContext(Fragment fragment, Context context, int requestCode) {
        if (fragment.getArguments() == null) fragment.setArguments(new Bundle());
        fragment.getArguments().putString(ContextID.PARENT, contextIDMapper.getContextId(context));
        fragment.getArguments().putInt(ContextID.REQUEST_CODE, requestCode);
    }

    /**
     * The target context while it lives, else null.
     */
    public static Context getTargetContext(Fragment fragment) {
        String id = fragment.getArguments() != null ? fragment.getArguments().getString(ContextID.PARENT) : null;
        return id != null ? contextIDMapper.get(id) : null;
    }

    public static int getTargetContextRequestCode(Fragment fragment) {
        return fragment.getArguments() != null ? fragment.getArguments().getInt(ContextID.REQUEST_CODE) : 0;
    }

    /**
     * The activity of the context: itself, or the one a fragment's FrameContext (or other wrapper)
     * wraps; null for other contexts.
     */
    public static class ActivityProvider implements Provider<Activity> {
        @Inject
        Context context;

        public Activity get() {
            Context c = context;
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            return c instanceof Activity ? (Activity) c : null;
        }
    }

    public static class MainActivityProvider implements Provider<MainActivity> {
        @Inject
        Activity activity;

        public MainActivity get() {
            return (MainActivity) activity;
        }
    }

    public static class FragmentManagerProvider implements Provider<FragmentManager> {
        @Inject
        Activity activity;

        public FragmentManager get() {
            return ((FragmentActivity) activity).getSupportFragmentManager();
        }
    }

    /**
     * The fragment whose FrameContext is being injected.
     */
    public static class FragmentProvider implements Provider<Fragment> {
        @Inject
        Context context;

        public Fragment get() {
            return ((FrameContext) context).getFragment();
        }
    }

    public static class ClipboardManagerProvider implements Provider<ClipboardManager> {
        @Inject
        Context context;

        public ClipboardManager get() {
            return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        }
    }

    public static class InstanceIDProvider implements Provider<InstanceID> {
        @Inject
        Context context;

        public InstanceID get() {
            return InstanceID.getInstance(context);
        }
    }

    public static class GcmPubSubProvider implements Provider<GcmPubSub> {
        @Inject
        Context context;

        public GcmPubSub get() {
            return GcmPubSub.getInstance(context);
        }
    }
}
