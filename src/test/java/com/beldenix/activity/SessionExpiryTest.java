/*
 * Robolectric tests for what happens after the server ends the app's session while the app still
 * holds the session cookie. Each test signs in and ends the session with a direct HTTP call. It
 * then changes the password, a request the server now answers as not logged in. With a valid
 * refresh token, the app gets a new session and retries, and the password change succeeds. With a
 * refresh token the server refuses, the app shows a timeout toast, clears its tokens and closes.
 */
package com.beldenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.beldenix.Host;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.fragments.BeldenixSettingsFragment;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A request answered "not logged in" (code 1) renews the session with the refresh token, or logs out. */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {
    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = AccountSteps.signedIn(host);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The server ends the app's session, as when it expires there. */
    private void serverEndsTheSession() throws Exception {
        // Posting logout with the app's own cookie ends the session on the server only; the app
        // keeps the cookie that is no longer valid.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.cabapiUrl() + "service2.logout").openConnection();
        c.setRequestProperty("Cookie", BeldenixOperation.getA2BCookies(activity));
        assertEquals(200, c.getResponseCode());
        // Reading the body to its end completes the exchange before the app makes its next
        // request.
        c.getInputStream().readAllBytes();
    }

    @Test
    public void expiredSessionIsRenewedAndTheRequestRetried() throws Exception {
        String session = BeldenixOperation.getA2BCookies(activity);
        // Renewal depends on a stored refresh token, so the test first checks that one exists.
        assertNotNull(BeldenixOperation.getRefreshToken(activity));
        serverEndsTheSession();
        View screen = AccountSteps.changePassword(host, activity);
        ChangePasswordTest.type(screen, "anna-pass-1", "anna-pass-2", "anna-pass-2");
        host.runUntil("back in the settings", () -> Host.screen(activity) instanceof BeldenixSettingsFragment);
        // This toast only shows if the retried request succeeded; the different cookie then shows
        // that a new session was obtained.
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertNotEquals(session, BeldenixOperation.getA2BCookies(activity));
    }

    @Test
    public void refusedRefreshTokenLogsOut() throws Exception {
        serverEndsTheSession();
        // Replaced after the session ends, so the renewal attempt is refused and the app must log
        // out.
        BeldenixOperation.setRefreshToken(activity, "a-token-the-server-never-issued");
        View screen = AccountSteps.changePassword(host, activity);
        ChangePasswordTest.type(screen, "anna-pass-1", "anna-pass-2", "anna-pass-2");
        host.runUntil("the app to close", activity::isFinishing);
        assertEquals("Session timed out, please log in again", ShadowToast.getTextOfLatestToast());
        assertNull(BeldenixOperation.getA2BCookies(activity));
        // Logging out clears both the session cookie and the refresh token.
        assertNull(BeldenixOperation.getRefreshToken(activity));
    }
}
