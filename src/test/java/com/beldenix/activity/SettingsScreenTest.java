/*
 * Robolectric tests that change settings on the settings screen and check the effects in the
 * running app. openSettings opens the screen from the drawer and waits until the preference rows
 * are laid out, so tapRow can find them by title. The preferences cover screen rotation, the
 * status notification, always-online SIP, and passing service SMS on to other apps. SIP effects
 * are seen on the core from LinphoneCoreFactory, which the service replaces with a new one when
 * the always-online preference changes.
 */
package com.beldenix.activity;

import static com.beldenix.UserOnMainScreen.signIn;
import static com.beldenix.UserOnMainScreen.tapDrawer;
import static com.beldenix.UserOnMainScreen.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import androidx.fragment.app.Fragment;

import com.beldenix.Host;
import com.beldenix.classic.R;
import com.beldenix.fragments.BeldenixSettingsFragment;
import com.beldenix.fragments.SettingsFragment;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static SettingsFragment openSettings(Host host, MainActivity activity) throws Exception {
        tapDrawer(activity, activity.getString(R.string.settings));
        host.runUntil("the settings screen", () -> Host.screen(activity) instanceof BeldenixSettingsFragment);
        Fragment screen = Host.screen(activity);
        // Rows count only once the list has children; until then, tapRow would have nothing to
        // tap.
        host.runUntil("the preferences", () -> screen.getChildFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment
                && ((SettingsFragment) screen.getChildFragmentManager().findFragmentById(R.id.content)).getListView().getChildCount() > 0);
        return (SettingsFragment) screen.getChildFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void screenRotationFromSettingsFreesTheOrientation() throws Exception {
        MainActivity activity = signIn(host);
        // After sign-in the app locks the orientation to sensor portrait, and the debug category
        // is not among the settings.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        SettingsFragment settings = openSettings(host, activity);
        assertNull(settings.findPreference(activity.getString(R.string.preference_debug_category)));

        tapRow(host, settings.getListView(), activity.getString(R.string.pref_title_enable_rotate));
        // Turning on the rotation preference frees the orientation right away, without a wait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    private static LinphoneCore engine() {
        // The factory hands out the current core; the service replaces it with a new instance,
        // which nextEngineRegisters detects by comparing references.
        return LinphoneCoreFactory.instance().getCore();
    }

    /** Waits for a new SIP engine set up with the account, and tells whether its proxy registers. */
    private boolean nextEngineRegisters(LinphoneCore before) throws Exception {
        // Waits for a different core instance that has at least one proxy configured.
        // registerEnabled is private, so reflection reads it from the first proxy.
        host.runUntil("a new SIP engine", () -> engine() != before && engine().getProxyConfigList().length > 0);
        java.lang.reflect.Field register = org.linphone.core.LinphoneProxyConfig.class.getDeclaredField("registerEnabled");
        register.setAccessible(true);
        return register.getBoolean(engine().getProxyConfigList()[0]);
    }

    @Test
    public void statusNotificationAndAlwaysOnlineReachTheRunningService() throws Exception {
        MainActivity activity = signIn(host);
        // Waits for the running service's engine first, so later preference changes reach a live
        // service.
        host.runUntil("the SIP engine", () -> engine() != null && engine().getProxyConfigList().length > 0);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        SettingsFragment settings = openSettings(host, activity);

        tapRow(host, settings.getListView(), activity.getString(R.string.pref_title_notifications));
        // The test looks for the status notification under id 4; the first tap removes it and the
        // second brings it back.
        host.runUntil("the status notification gone", () -> shadowOf(notifications).getNotification(4) == null);
        tapRow(host, settings.getListView(), activity.getString(R.string.pref_title_notifications));
        host.runUntil("the status notification back", () -> shadowOf(notifications).getNotification(4) != null);

        LinphoneCore registering = engine();
        tapRow(host, settings.getListView(), activity.getString(R.string.pref_title_sip_always_on));
        // The first tap turns always-online off: the rebuilt engine's proxy does not register, and
        // the second tap makes the next engine register again.
        assertFalse(nextEngineRegisters(registering));
        LinphoneCore silent = engine();
        tapRow(host, settings.getListView(), activity.getString(R.string.pref_title_sip_always_on));
        assertTrue(nextEngineRegisters(silent));
    }

    @Test
    public void keepServiceSmsLetsTheCodeSmsReachTheOtherSmsApps() throws Exception {
        MainActivity activity = signIn(host);
        AtomicInteger reached = new AtomicInteger();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // A priority-0 receiver stands for the other SMS apps; its counter shows whether the
        // ordered broadcast got past the app.
        filter.setPriority(0);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reached.incrementAndGet();
            }
        }, filter);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{RegistrationTest.deliverPdu("12125550100", "Confirmation code 4711 from Beldenix")});

        host.app.sendOrderedBroadcast(sms, null);
        // One step delivers the ordered broadcast before the counter is read.
        host.step();
        // By default the app keeps the code SMS from the other receivers.
        assertEquals("the app keeps its service SMS to itself", 0, reached.get());

        SettingsFragment settings = openSettings(host, activity);
        tapRow(host, settings.getListView(), activity.getString(R.string.pref_title_leave_service_sms));
        host.app.sendOrderedBroadcast(sms, null);
        host.step();
        // Once the preference is on, the same SMS reaches the other receiver exactly once.
        assertEquals(1, reached.get());
    }
}
