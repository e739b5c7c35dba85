/*
 * Exercises the worker's notices on a launched main screen: the rate prompt raised by counted
 * successes (sent SMS, long answered calls), the inactivity hand-out notice, the doze warning, and
 * the rotation preference reaching the activity. Setup launches with a Google account and network,
 * then waits for both the main screen and notification 4, which its label ties to the worker.
 * Notices are read back from the shadow NotificationManager. A tap is made by sending a notice's
 * PendingIntent and stepping the Host once. Calling GetUserData.alterSuccessActionCount with 0
 * serves as the read of the success counter.
 */
package com.beldenix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.beldenix.BeldenixApplication;
import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.dialog.BeldenixHandoutFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Notices of the worker: rate prompt, inactivity hand-out, doze warning; and the preference monitor of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    private Host host;
    private MainActivity activity;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        WorkerService.getCallState().sipRegisered = false; // a new process: no SIP registration yet
        host = new Host().googleAccount("anna.tester@example.org").network(true);
        activity = host.launch();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.runUntil("the main screen and the worker", () -> Host.screen(activity) instanceof MainFragment
                && shadowOf(notifications).getNotification(4) != null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The rate prompt looked up by its id; null while it is not posted.
     */
    private Notification rate() {
        return shadowOf(notifications).getNotification(StatusBarActions.RATE_ID);
    }

    /** A sent SMS as SendSMSNexmo reports it; runs until the worker has counted it. */
    private void smsSent() throws Exception {
        // The count is taken before the SMS, so the wait below ends only once trackSms has raised
        // it, whatever the starting value.
        int before = GetUserData.alterSuccessActionCount(host.app, 0);
        WorkerService.trackSms(host.app);
        host.runUntil("the SMS counted", () -> GetUserData.alterSuccessActionCount(host.app, 0) > before);
    }

    /**
     * Sends the intent as a tap would, then gives the Host one step so whatever it targets has run
     * before the caller checks.
     */
    private void tap(PendingIntent intent) throws Exception {
        intent.send();
        host.step();
    }

    @Test
    public void secondSentSmsBringsTheRatePromptWhoseYesOpensTheStore() throws Exception {
        // The first SMS is counted but does not bring the prompt; the second one does.
        smsSent();
        assertNull(rate());
        smsSent();
        host.runUntil("the rate prompt", () -> rate() != null);
        // Action 0 answers yes: the next started activity must be the store's details page for
        // this package, and the prompt must be removed.
        tap(rate().actions[0].actionIntent);
        host.runUntil("the store page", () -> {
            Intent store = shadowOf(host.app).peekNextStartedActivity();
            return store != null && ("market://details?id=" + host.app.getPackageName()).equals(String.valueOf(store.getData()));
        });
        assertNull(rate());
    }

    @Test
    public void rateLaterStartsTheCountAgainAndNeverDoesNot() throws Exception {
        smsSent();
        smsSent();
        host.runUntil("the rate prompt", () -> rate() != null);
        // Action 1, later, removes the prompt and resets the counter to 0, so two more SMS are
        // needed again.
        tap(rate().actions[1].actionIntent);
        host.runUntil("the prompt gone and the count reset", () -> rate() == null && GetUserData.alterSuccessActionCount(host.app, 0) == 0);
        smsSent();
        assertNull(rate());
        smsSent();
        host.runUntil("the rate prompt again", () -> rate() != null);
        // Action 2, never, removes the prompt without a reset: the counter stays at 2 from the two
        // SMS sent since the reset.
        tap(rate().actions[2].actionIntent);
        host.runUntil("the prompt gone", () -> rate() == null);
        assertEquals(2, GetUserData.alterSuccessActionCount(host.app, 0));
    }

    /** A call arrives, is answered on the call screen, lasts the given seconds on the phone's clock and is hung up. */
    private void answeredCall(int seconds) throws Exception {
        // The core comes from the Linphone factory; receiveCall starts an incoming call from the
        // given number on it.
        LinphoneCore sip = LinphoneCoreFactory.instance().getCore();
        sip.receiveCall("15550001234");
        host.runUntil("the ringing call screen", () -> activity.findViewById(R.id.accept_call) != null
                && activity.findViewById(R.id.accept_call).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.accept_call).performClick();
        host.runUntil("the answered call", () -> sip.getCurrentCall() != null && sip.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        activity.findViewById(R.id.cancel_call).performClick();
        // The call counts as ended only when the core has no current call and the accept button is
        // gone from the activity.
        host.runUntil("the end of the call", () -> sip.getCurrentCall() == null && activity.findViewById(R.id.accept_call) == null);
    }

    @Test
    public void answeredCallOfThirtySecondsBringsTheRatePromptAShortOneDoesNot() throws Exception {
        // Calls need the SIP registration that setUp set to false, so it is awaited first.
        host.runUntil("the SIP registration", () -> WorkerService.getCallState().sipRegisered);
        answeredCall(5);
        // One step gives any prompt from the 5-second call the chance to post before asserting
        // that none did; 31 seconds is past the thirty of the test's name.
        host.step();
        assertNull(rate());
        answeredCall(31);
        host.runUntil("the rate prompt", () -> rate() != null);
    }

    @Test
    public void inactivityNoticeLeadsToTheHandoutOffer() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // The worker schedules the inactivity alarm itself; it is fired by hand instead of waiting
        // for its time, and one step runs what it triggers.
        host.runUntil("the inactivity alarm", () -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.step();
        host.runUntil("the hand-out notice", () -> shadowOf(notifications).getNotification(StatusBarActions.HANDOUT_ID) != null);
        tap(shadowOf(notifications).getNotification(StatusBarActions.HANDOUT_ID).contentIntent);
        Intent handout = shadowOf(host.app).getNextStartedActivity();
        // The notice starts MainActivity with the HANDOUT_MONEY action; that intent is then handed
        // to the running activity with newIntent.
        assertEquals(MainActivity.HANDOUT_MONEY, handout.getAction());
        host.newIntent(handout);
        host.runUntil("the hand-out offer", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BeldenixHandoutFragment));
        assertEquals(2, GetUserData.getInactivityOfferShown(host.app));
    }

    @Test
    public void dozeWarningLeadsToTheSettingAndGoesOnceAllowed() throws Exception {
        host.runUntil("the doze warning", () -> shadowOf(notifications).getNotification(10) != null);
        tap(shadowOf(notifications).getNotification(10).contentIntent);
        // The doze notice leads to the system request to ignore battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(host.app).getNextStartedActivity().getAction());
        // After the package is marked as ignoring optimizations, the worker's check is triggered
        // by calling setupSipProfile, after which the notice is expected to go.
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        WorkerService.setupSipProfile(host.app);
        host.runUntil("the doze warning gone", () -> shadowOf(notifications).getNotification(10) == null);
    }

    @Test
    public void rotationSettingReachesTheMainScreenThroughThePreferenceMonitor() throws Exception {
        // Writing the preference alone, without touching the activity, must change its requested
        // orientation: true gives unspecified (free rotation), false gives sensor portrait.
        BeldenixApplication.setPreferenceValue(host.app, R.string.preference_enable_rotate, true);
        host.runUntil("free rotation", () -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        BeldenixApplication.setPreferenceValue(host.app, R.string.preference_enable_rotate, false);
        host.runUntil("portrait", () -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
