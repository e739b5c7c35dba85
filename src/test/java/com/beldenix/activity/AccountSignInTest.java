/*
 * Drives sign-in with the phone's Google account from launch through the account chooser, which
 * MainActivity starts for a result, and checks what follows each answer. Each test gets a fresh
 * Host, may put accounts on the phone, launches, and then either answers the chooser itself or
 * waits for the screen the app settles on. The After step stops the host.
 */
package com.beldenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.beldenix.Host;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.MySimFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The default start signs in with the phone's Google account. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {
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
    public void accountPickedInTheChooserIsRegisteredAndSignedIn() throws Exception {
        // With two accounts on the phone, the test answers the chooser: it takes the intent
        // started for a result and returns RESULT_OK naming the second account, which must be the
        // stored login once the SIM screen shows.
        MainActivity activity = host.googleAccount("anna.tester@example.org").googleAccount("new.person@example.org").launch();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "new.person@example.org"));
        host.runUntil("the SIM screen", () -> Host.screen(activity) instanceof MySimFragment);
        assertEquals("new.person@example.org", BeldenixOperation.getAccountLogin(activity));
    }

    @Test
    public void cancelledChooserClosesTheApp() throws Exception {
        MainActivity activity = host.launch();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled answer carries no data, so null is passed; the activity must be finishing at
        // once, with no host steps run.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockedAccountIsToldSoAndSignedOut() throws Exception {
        // The server refuses this account after sign-in is tried, so the test waits for the app to
        // finish, then checks the toast, that no screen remains and that no session was kept.
        MainActivity activity = host.googleAccount("locked.user@example.org").launch();
        host.runUntil("the app to close", activity::isFinishing);
        assertEquals("This account is locked", ShadowToast.getTextOfLatestToast());
        assertNull(Host.screen(activity));
        assertFalse(BeldenixOperation.has2BSession(activity));
    }
}
