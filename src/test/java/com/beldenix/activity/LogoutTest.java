/*
 * Robolectric tests that log out from the navigation drawer and check the outcome. After signing
 * in, each test opens the drawer item and answers the quit-account confirmation dialog. Confirming
 * closes the app and clears the stored cookies and account login. Declining keeps the main screen
 * and the session. With more than one Google account, the app asks for an account again instead of
 * closing. A fresh Host is built before each test and stopped after it.
 */
package com.beldenix.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.beldenix.Host;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.fragments.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logout from the drawer, after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    /**
     * Drawer item that AccountSteps.drawerItem opens in every test; here it leads to the
     * quit-account dialog.
     */
    private static final int LOGOUT = 10;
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
    public void confirmedLogoutSignsOutAndCloses() throws Exception {
        MainActivity activity = AccountSteps.signedIn(host);
        AccountSteps.drawerItem(host, activity, LOGOUT);
        // btn3 is the button that confirms the quit-account dialog; the declining test presses
        // btn1 instead.
        AccountSteps.dialog(host, activity, R.string.quit_account).findViewById(R.id.btn3).performClick();
        // runUntil keeps driving the host until the condition holds, so the asserts below only run
        // once the activity is finishing.
        host.runUntil("the app to close", activity::isFinishing);
        assertNull(Host.screen(activity));
        assertNull(BeldenixOperation.getA2BCookies(activity));
        assertNull(BeldenixOperation.getAccountLogin(activity));
    }

    @Test
    public void declinedLogoutKeepsTheSession() throws Exception {
        MainActivity activity = AccountSteps.signedIn(host);
        AccountSteps.drawerItem(host, activity, LOGOUT);
        AccountSteps.dialog(host, activity, R.string.quit_account).findViewById(R.id.btn1).performClick();
        // One step lets the dismissal settle before the test checks that the main screen and the
        // cookies are still there.
        host.step();
        assertTrue(Host.screen(activity) instanceof MainFragment);
        assertNotNull(BeldenixOperation.getA2BCookies(activity));
    }

    @Test
    public void withSeveralAccountsLogoutOffersTheChooserAgain() throws Exception {
        // With two Google accounts on the device, launching starts the account chooser for a
        // result; the test answers it with the first account.
        MainActivity activity = host.googleAccount("anna.tester@example.org").googleAccount("other.person@example.org").launch();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "anna.tester@example.org"));
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        AccountSteps.drawerItem(host, activity, LOGOUT);
        AccountSteps.dialog(host, activity, R.string.quit_account).findViewById(R.id.btn3).performClick();
        // peek, unlike the get call above, leaves the newly started chooser queued; logging out
        // with several accounts starts it again while the activity keeps running.
        host.runUntil("the chooser again", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertFalse(activity.isFinishing());
    }
}
