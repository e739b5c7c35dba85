/*
 * Tests the app's response to ACTION_BOOT_COMPLETED on Robolectric, with a fresh Host per test
 * that tearDown stops. The first test signs in, reaches the main screen and waits for the worker's
 * notice. It then stops the worker and clears its SIP flag to mimic a shutdown, boots, and waits
 * for a new registered SIP core. The second test boots with the autostart preference off and then
 * on, and inspects the recorded service starts.
 */
package com.beldenix.service.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beldenix.BeldenixApplication;
import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.MainFragment;
import com.beldenix.service.WorkerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BootUpReceiver: after the phone boots, the SIP profile is set up when autostart is on. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Both tests get a device account and a network. The second test never launches the
        // activity.
        host = new Host().googleAccount("anna.tester@example.org").network(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void boot() {
        // Sending only queues the broadcast. Idling the main looper delivers it to the receiver
        // before the caller checks anything.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheSipProfileOfTheSignedInUser() throws Exception {
        MainActivity activity = host.launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 4 is what these tests treat as the worker's tray notice, so its presence
        // marks the worker as running.
        host.runUntil("the worker's tray notice", () -> shadowOf(notifications).getNotification(4) != null);
        // Kept so the final wait can prove that boot made a new core object rather than reusing
        // this one.
        LinphoneCore before = LinphoneCoreFactory.instance().getCore();
        // the phone shuts down: the worker goes
        host.app.stopService(new Intent(host.app, WorkerService.class));
        host.runUntil("the worker stopped", () -> shadowOf(notifications).getNotification(4) == null);
        // With the flag cleared by hand, the final wait can only pass after the boot path
        // registers again.
        WorkerService.getCallState().sipRegisered = false; // and the process with it
        boot();
        // All three must hold at once: a core instance other than the old one, the registered flag
        // set again, and the notice back.
        host.runUntil("a new SIP core registered", () -> LinphoneCoreFactory.instance().getCore() != before
                && WorkerService.getCallState().sipRegisered && shadowOf(notifications).getNotification(4) != null);
    }

    @Test
    public void bootStartsNothingWithAutostartOffAndTheWorkerStopsItselfWhenNotSignedIn() throws Exception {
        BeldenixApplication.setPreferenceValue(host.app, R.string.preference_autostart, false);
        boot();
        // With autostart off, boot must start no service at all.
        assertNull(shadowOf(host.app).getNextStartedService());
        BeldenixApplication.setPreferenceValue(host.app, R.string.preference_autostart, true);
        boot();
        // Robolectric hands out recorded service starts one at a time in order. The first boot
        // recorded none, so this one comes from the second boot.
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(WorkerService.class.getName(), start.getComponent().getClassName());
        // The service is built from that very intent and only created. isStoppedBySelf then shows
        // it called stopSelf on its own during creation.
        WorkerService worker = Robolectric.buildService(WorkerService.class, start).create().get();
        assertTrue(shadowOf(worker).isStoppedBySelf());
    }
}
