/*
 * Signs in a demo account and checks the main screen: a welcome-bonus dialog, the balance in the
 * drawer and the toolbar, the demo block and its countdown. After a trip to the refill screen and
 * back, the bonus dialog must not show again. PaymentSteps handles the dialog and refill actions,
 * and toolbarBalance finds the balance text among the toolbar's children.
 */
package com.beldenix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BalanceDemoTest {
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
    public void mainScreenShowsTheBalanceTheDemoCountdownAndTheBonusDialogOnce() throws Exception {
        MainActivity activity = host.googleAccount("dora.demo@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        PaymentSteps user = new PaymentSteps(host, activity);
        assertEquals("Welcome bonus", user.dialogTitle());
        user.ok();
        TextView drawer = activity.findViewById(R.id.balance);
        // One balance shown in two formats: two decimals in the drawer and five in the toolbar.
        host.runUntil("the balance", () -> drawer.getText().toString().equals("$1.00"));
        assertEquals("Balance: $1.00000", toolbarBalance(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.demo_block).getVisibility());
        // two days from the seed's start, minutes truncated
        assertTrue(((TextView) activity.findViewById(R.id.demo_timer)).getText().toString().matches("47:[0-5]\\d"));

        // Leaving for the refill screen and returning resumes MainFragment again, which gives the
        // bonus dialog a second chance to appear.
        user.openRefill(3);
        activity.onBackPressed();
        // Waiting for isResumed as well as the fragment type means the return has finished its
        // lifecycle before the checks.
        host.runUntil("the main screen again", () -> Host.screen(activity) instanceof MainFragment && Host.screen(activity).isResumed());
        for (int i = 0; i < 25; i++) {
            host.step();
        }
        // A null dialog shows the bonus dialog is shown only once, while the demo block stays
        // visible.
        assertNull(user.dialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.demo_block).getVisibility());
    }

    private static String toolbarBalance(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Returns the first TextView whose text starts with "Balance", or null if none does,
            // which then fails the assertion.
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith("Balance")) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }
}
