/*
 * Checks that the hand-out notification's intent opens the hand-out offer only once, and that the
 * inactivity timer stays off afterwards. Alarms are read through Robolectric's ShadowAlarmManager.
 * The offer is found by scanning the activity's fragments, and the notification intent is
 * delivered through the host twice.
 */
package com.beldenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldenix.Host;
import com.beldenix.classic.R;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.dialog.BeldenixHandoutFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HandoutOfferTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void handoutOfferShowsOnceAndTheInactivityTimerStaysOffAfterIt() throws Exception {
        MainActivity activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        host.runUntil("the inactivity timer", () -> alarms.peekNextScheduledAlarm() != null);
        // getNextScheduledAlarm removes that alarm from the shadow's list, so the final isEmpty
        // check sees only alarms set after this point.
        alarms.getNextScheduledAlarm(); // the first hint is timed; it is set aside here

        // the hand-out notification's intent, tapped twice
        Intent tap = new Intent(MainActivity.HANDOUT_MONEY, null, activity, MainActivity.class);
        // The intent carries the HANDOUT_MONEY action and targets MainActivity; the first delivery
        // must show the offer with its title.
        host.newIntent(tap);
        host.runUntil("the hand-out offer", () -> handout(activity) != null && handout(activity).getView() != null);
        assertEquals("Free money", ((TextView) handout(activity).getView().findViewById(R.id.dlg_title)).getText().toString());
        handout(activity).dismiss();
        host.runUntil("the offer to close", () -> handout(activity) == null);
        host.newIntent(tap);
        // A second offer would show as a new fragment, so 25 host steps give it time to appear
        // before the test checks that there is none.
        for (int i = 0; i < 25; i++) {
            host.step();
        }
        assertNull(handout(activity));

        // screens change (the user is active), yet no new inactivity hint is timed
        activity.findViewById(R.id.charge).performClick();
        // Going to the refill screen and back counts as user activity, yet the alarm list must
        // still be empty.
        host.runUntil("the refill screen", () -> !(Host.screen(activity) instanceof MainFragment));
        activity.onBackPressed();
        host.runUntil("the main screen again", () -> Host.screen(activity) instanceof MainFragment);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Returns the first BeldenixHandoutFragment among the activity's fragments, or null once the
     * offer is dismissed and removed.
     */
    private static BeldenixHandoutFragment handout(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BeldenixHandoutFragment) {
                return (BeldenixHandoutFragment) f;
            }
        }
        return null;
    }
}
