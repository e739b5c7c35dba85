/*
 * Drives SIP calls through the app against the test SIP engine: outgoing calls with mute, speaker,
 * DTMF and call log entries, and the quality report after long calls. It also covers incoming
 * calls answered or declined from the screen or the notification, the notifications and proximity
 * blanking during a call, and the in-call wake lock. Each test gets a new Host. Small helpers read
 * view text, reach the current SIP core, find active notifications by id and actions by title,
 * while dialSip and hangUp wrap a whole outgoing call. Notification id 1 is checked as the call
 * notification and id 4 as the tray notification with the balance.
 */
package com.beldenix.call;

import static com.beldenix.call.CallFlow.call;
import static com.beldenix.call.CallFlow.find;
import static com.beldenix.call.CallFlow.signIn;
import static com.beldenix.call.CallFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.OngoingCallFragment;
import com.beldenix.fragments.dialog.QualityReportFragment;
import com.beldenix.service.WorkerService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static LinphoneCore sip() {
        return LinphoneCoreFactory.instance().getCore();
    }

    /**
     * Scans the active notifications and returns the first with this id, or null. Tests treat null
     * as the notification being removed.
     */
    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == id) return n.getNotification();
        }
        return null;
    }

    /**
     * Compares titles with contentEquals because action titles are CharSequences. Returns null
     * when no action has that title.
     */
    private static Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions) {
            if (title.contentEquals(a.title)) return a;
        }
        return null;
    }

    private Vibrator vibrator() {
        return (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Signs in, dials and waits for a running timer in mm:ss form, so the caller gets a connected
     * call.
     */
    private MainActivity dialSip(String keys) throws Exception {
        MainActivity activity = signIn(host);
        type(host, activity, keys);
        call(host, activity);
        host.runUntil("the call screen", () -> Host.screen(activity) instanceof OngoingCallFragment);
        host.runUntil("the connected call", () -> text(activity, R.id.tvStatus).matches("\\d\\d:\\d\\d"));
        return activity;
    }

    private void hangUp(MainActivity activity) throws Exception {
        activity.findViewById(R.id.cancel_call).performClick();
        host.runUntil("the end of the call", () -> !(Host.screen(activity) instanceof OngoingCallFragment));
    }

    @Test
    public void aSipCallShowsNumberAndTimerTakesMuteSpeakerAndKeypadAndHangsUpIntoTheCallLog() throws Exception {
        MainActivity activity = signIn(host);
        type(host, activity, "4930123456");
        call(host, activity);
        host.runUntil("the call screen", () -> Host.screen(activity) instanceof OngoingCallFragment);
        host.runUntil("the number", () -> text(activity, R.id.tvNumber).equals("+49 30 123456"));
        // The pattern only matches while the timer is under ten seconds, from 00:00 to 00:09.
        host.runUntil("the timer", () -> text(activity, R.id.tvStatus).matches("00:0\\d"));

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Mute and speaker are asserted on the AudioManager straight after each click, with no
        // wait.
        activity.findViewById(R.id.cbMic).performClick();
        assertTrue(audio.isMicrophoneMute());
        activity.findViewById(R.id.cbSpeaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("Speaker", text(activity, R.id.speaker_label));

        View keypad = activity.findViewById(R.id.keypad_area);
        // Showing the keypad and pressing 1 and # sends them as DTMF tones, read back from the
        // engine as "1#".
        activity.findViewById(R.id.cbKeypad).performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());
        activity.findViewById(R.id.keypad_1).performClick();
        activity.findViewById(R.id.keypad_hash).performClick();
        host.runUntil("the tones sent", () -> sip().getDtmfSent().equals("1#"));

        hangUp(activity);
        ShadowContentResolver log = shadowOf(host.app.getContentResolver());
        // After hang-up, the duration reaches the call log as an update. The test waits for it,
        // then reads number and type from the first insert into the log.
        host.runUntil("the call's duration in the log", () -> log.getUpdateStatements().stream()
                .anyMatch(u -> u.getUri().toString().startsWith(CallLog.Calls.CONTENT_URI.toString()) && u.getContentValues().containsKey(CallLog.Calls.DURATION)));
        ContentValues row = log.getInsertStatements().stream().filter(i -> i.getUri().equals(CallLog.Calls.CONTENT_URI))
                .findFirst().get().getContentValues();
        assertEquals("+4930123456", row.getAsString(CallLog.Calls.NUMBER));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) row.getAsInteger(CallLog.Calls.TYPE));
    }

    @Test
    public void theQualityReportFollowsACallOfMoreThanThirtySecondsOnly() throws Exception {
        MainActivity activity = dialSip("4930123458");
        // The activity's qrandom is replaced with a Random whose nextInt always returns 5, so the
        // outcome depends only on the call's length.
        Field draw = MainActivity.class.getDeclaredField("qrandom");
        draw.setAccessible(true);
        draw.set(activity, new Random() {
            @Override
            public int nextInt(int bound) {
                return 5;
            }
        });
        hangUp(activity);
        // One step after a call of a few seconds, no report is shown.
        host.step();
        assertNull("no report after a short call", find(activity, QualityReportFragment.class));

        type(host, activity, "4930123459");
        call(host, activity);
        host.runUntil("the call screen", () -> Host.screen(activity) instanceof OngoingCallFragment);
        // Once the engine's call reaches StreamsRunning, the main looper clock moves 31 seconds
        // ahead, so the call lasts longer than thirty seconds.
        host.runUntil("the connected call", () -> sip().getCurrentCall() != null && sip().getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        hangUp(activity);
        host.runUntil("the quality report", () -> find(activity, QualityReportFragment.class) != null);
    }

    /**
     * Makes the engine receive a call and waits for both the call screen with its accept button
     * and notification 1 titled Incoming call. The call is returned so tests can watch its state.
     */
    private LinphoneCall ringing(MainActivity activity, String from) throws Exception {
        LinphoneCall call = sip().receiveCall(from);
        host.runUntil("the ringing call screen", () -> Host.screen(activity) instanceof OngoingCallFragment
                && activity.findViewById(R.id.accept_call).getVisibility() == View.VISIBLE);
        host.runUntil("the incoming call notification", () -> notification(1) != null
                && "Incoming call".contentEquals(notification(1).extras.getCharSequence(Notification.EXTRA_TITLE)));
        return call;
    }

    @Test
    public void anIncomingCallRingsAndIsAnsweredFromTheScreen() throws Exception {
        MainActivity activity = signIn(host);
        ringing(activity, "15550001234");
        host.runUntil("the ringing", () -> shadowOf(vibrator()).isVibrating());
        assertEquals("15550001234", text(activity, R.id.tvNumber));

        // Accepting hides the accept button, stops the vibration and starts the timer.
        activity.findViewById(R.id.accept_call).performClick();
        host.runUntil("the answered call", () -> text(activity, R.id.tvStatus).matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, activity.findViewById(R.id.accept_call).getVisibility());
        assertFalse(shadowOf(vibrator()).isVibrating());
        hangUp(activity);
    }

    @Test
    public void anIncomingCallIsDeclinedWhenBusyAndAnsweredOrDeclinedFromTheScreenOrTheNotification() throws Exception {
        MainActivity activity = signIn(host);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the phone's own line off hook, the incoming SIP call is released without the call
        // screen, and a null pattern means no vibration pattern was ever started.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        LinphoneCall busy = sip().receiveCall("15550001235");
        host.runUntil("the busy decline", () -> busy.getState() == LinphoneCall.State.CallReleased);
        host.step();
        assertFalse(Host.screen(activity) instanceof OngoingCallFragment);
        assertNull("no ringing while busy", shadowOf(vibrator()).getPattern());
        // The line is set idle again so the following calls ring.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        LinphoneCall first = ringing(activity, "15550001236");
        activity.findViewById(R.id.cancel_call).performClick();
        host.runUntil("the call declined on the screen", () -> first.getState() == LinphoneCall.State.CallReleased
                && !(Host.screen(activity) instanceof OngoingCallFragment));
        assertFalse(shadowOf(vibrator()).isVibrating());

        LinphoneCall second = ringing(activity, "15550001237");
        // The notification's Cancel action is sent as its PendingIntent. It declines the call, and
        // notification 1 is then removed.
        action(notification(1), "Cancel").actionIntent.send();
        host.runUntil("the call declined in the notification", () -> second.getState() == LinphoneCall.State.CallReleased
                && !(Host.screen(activity) instanceof OngoingCallFragment));
        host.runUntil("the call notification gone", () -> notification(1) == null);

        ringing(activity, "15550001238");
        // Answer from the notification starts the timer and stops the ringing, just like the
        // accept button.
        action(notification(1), "Answer").actionIntent.send();
        host.runUntil("the call answered in the notification", () -> text(activity, R.id.tvStatus).matches("\\d\\d:\\d\\d"));
        assertFalse(shadowOf(vibrator()).isVibrating());
        hangUp(activity);
    }

    @Test
    public void duringACallTheTrayShowsTheCallAndTheProximitySensorBlanksTheScreen() throws Exception {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        MainActivity activity = signIn(host);
        // The check fails if any log message or stack trace passes through ProximityActions during
        // start-up.
        assertTrue("the start finds the phone's proximity sensor", ShadowLog.getLogs().stream()
                .noneMatch(l -> (l.msg + Log.getStackTraceString(l.throwable)).contains("at com.beldenix.service.ProximityActions.")));
        host.runUntil("the tray notification", () -> notification(4) != null);
        // The tray notification's RemoteViews are inflated into a parent to read the balance,
        // shown with five decimals.
        View tray = notification(4).contentView.apply(host.app, new FrameLayout(host.app));
        assertEquals("$10.00000", ((TextView) tray.findViewById(R.id.balance)).getText().toString());

        type(host, activity, "4930123457");
        call(host, activity);
        host.runUntil("the call notification", () -> notification(1) != null
                && "Conversation".equals(String.valueOf(notification(1).extras.getCharSequence(Notification.EXTRA_TITLE))));
        Notification ongoing = notification(1);
        assertEquals("+4930123457", String.valueOf(ongoing.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // During the call, notification 1 takes the place of the tray notification.
        assertNull("the tray notification gives way to the call", notification(4));

        // The first child of the content view is the view that proximity hides and shows.
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        host.runUntil("the proximity listener", () -> !shadowOf(sensors).getListeners().isEmpty());
        // A distance of 0 hides the screen and sets window brightness to 0.01, and a distance of 5
        // makes the screen visible again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        host.runUntil("the blank screen", () -> screen.getVisibility() == View.INVISIBLE);
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0f);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        host.runUntil("the screen back", () -> screen.getVisibility() == View.VISIBLE);

        hangUp(activity);
        // After hang-up the tray notification returns and the call notification is gone.
        host.runUntil("the tray notification back", () -> notification(4) != null && notification(1) == null);
    }

    @Test
    public void theWorkerStoppedDuringACallLetsThePhoneSleep() throws Exception {
        dialSip("4930123456");
        // The latest wake lock, tagged incall, is held during the call. Stopping the worker
        // service and stepping once releases it.
        PowerManager.WakeLock incall = ShadowPowerManager.getLatestWakeLock();
        assertEquals("incall", shadowOf(incall).getTag());
        assertTrue(incall.isHeld());
        host.app.stopService(new Intent(host.app, WorkerService.class));
        host.step();
        assertFalse(incall.isHeld());
    }
}
