/*
 * Checks the missed-call count in the tray notification through the PhoneSteps helpers. A call
 * that rings until the caller gives up raises the count, and an answered call leaves the
 * notification absent. Viewing the call history, either by tapping the notification or by
 * switching to tab 3, removes it. PhonebookProviders.install runs after each new Host is created,
 * and the Host is stopped after every test.
 */
package com.beldenix.service;

import static com.beldenix.fragments.PhoneSteps.callerGivesUp;
import static com.beldenix.fragments.PhoneSteps.currentTab;
import static com.beldenix.fragments.PhoneSteps.hangUp;
import static com.beldenix.fragments.PhoneSteps.ring;
import static com.beldenix.fragments.PhoneSteps.signInForCalls;
import static com.beldenix.fragments.PhoneSteps.tab;
import static com.beldenix.fragments.PhoneSteps.tray;
import static com.beldenix.fragments.PhoneSteps.trayMissedCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.PhonebookProviders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissedCallsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        PhonebookProviders.install();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aMissedCallShowsInTheTrayWhoseTapOpensTheHistoryAndClearsIt() throws Exception {
        MainActivity activity = signInForCalls(host);
        ring(host, activity, "4930555000");
        callerGivesUp(host, activity);
        host.runUntil("the missed call in the tray", () -> "Missed calls: 1".equals(trayMissedCalls(host)));

        // The notification's content intent is a PendingIntent; its saved Intent is handed to the
        // activity with newIntent, as a tap would deliver it.
        Intent tap = shadowOf(tray(host).contentIntent).getSavedIntent();
        host.newIntent(tap);
        host.runUntil("the call history", () -> currentTab(activity) == 3);
        host.runUntil("the tray without missed calls", () -> trayMissedCalls(host) == null);
    }

    @Test
    public void missedCallsAddUpUntilTheHistoryIsViewedAndAnAnsweredCallIsNotOne() throws Exception {
        MainActivity activity = signInForCalls(host);
        ring(host, activity, "4930555000");
        activity.findViewById(R.id.accept_call).performClick();
        // Waiting on both the call state and the hidden accept button makes sure the answer has
        // reached the service and the screen before hangUp runs.
        host.runUntil("the answered call", () -> !WorkerService.getCallState().isRinging()
                && activity.findViewById(R.id.accept_call).getVisibility() != View.VISIBLE);
        hangUp(host, activity);
        // An answered call leaves no missed-call entry, so trayMissedCalls gives null here.
        assertNull(trayMissedCalls(host));

        ring(host, activity, "4930555001");
        callerGivesUp(host, activity);
        ring(host, activity, "4930555002");
        callerGivesUp(host, activity);
        // The two given-up calls after the answered one add up to 2; the answered call is not
        // counted.
        host.runUntil("two missed calls in the tray", () -> "Missed calls: 2".equals(trayMissedCalls(host)));
        // The count stays while the activity is on tab 1; only reaching tab 3 clears it.
        assertEquals(1, currentTab(activity));

        tab(host, activity, 3);
        host.runUntil("the tray without missed calls", () -> trayMissedCalls(host) == null);
    }
}
