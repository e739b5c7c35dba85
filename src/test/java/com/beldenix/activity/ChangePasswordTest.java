/*
 * Checks the change password screen reached from settings. It covers a successful change that is
 * stored and toasted, local checks that refuse before anything is sent, and a server refusal of
 * the old password shown on its field. type fills all three fields and presses save in one call,
 * and error reads a field's error text, so each test is a series of type, error and wait calls.
 */
package com.beldenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.beldenix.Host;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.fragments.BeldenixSettingsFragment;
import com.beldenix.fragments.ChangePasswordFragment;
import com.beldenix.fragments.LoginFragment;
import com.beldenix.fragments.MainFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Change password, opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // ENABLE_LOGIN_SCREEN is static and outlives the test, so it is turned off here whatever
        // the test set, before the host stops.
        MainActivity.ENABLE_LOGIN_SCREEN = false;
        host.stop();
    }

    static void type(View screen, String old, String fresh, String confirm) {
        ((TextInputLayout) screen.findViewById(R.id.old_password_info)).getEditText().setText(old);
        ((TextInputLayout) screen.findViewById(R.id.new_password_info)).getEditText().setText(fresh);
        ((TextInputLayout) screen.findViewById(R.id.confirm_password_info)).getEditText().setText(confirm);
        screen.findViewById(R.id.save).performClick();
    }

    static String error(View screen, int layout) {
        CharSequence e = ((TextInputLayout) screen.findViewById(layout)).getError();
        // Returns null when the field shows no error, so an assertEquals against the expected text
        // fails instead of throwing.
        return e == null ? null : e.toString();
    }

    @Test
    public void rememberedPasswordIsChangedAndStored() throws Exception {
        // The login screen with remember me ticked is used so a password is stored; only then can
        // the test see it replaced by the new one.
        MainActivity.ENABLE_LOGIN_SCREEN = true;
        MainActivity activity = host.launch();
        host.runUntil("the login screen", () -> Host.screen(activity) instanceof LoginFragment);
        View login = Host.screen(activity).getView();
        ((TextInputLayout) login.findViewById(R.id.tilEmail)).getEditText().setText("anna.tester@example.org");
        ((TextInputLayout) login.findViewById(R.id.tilPassword)).getEditText().setText("anna-pass-1");
        ((CheckBox) login.findViewById(R.id.cbRememberMe)).performClick();
        login.findViewById(R.id.btSignIn).performClick();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);

        View screen = AccountSteps.changePassword(host, activity);
        type(screen, "anna-pass-1", "anna-pass-2", "anna-pass-2");
        host.runUntil("back in the settings", () -> Host.screen(activity) instanceof BeldenixSettingsFragment);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertEquals("anna-pass-2", BeldenixOperation.getAccountPassword(activity));
    }

    @Test
    public void localChecksRefuseBeforeSending() throws Exception {
        MainActivity activity = AccountSteps.signedIn(host);
        View screen = AccountSteps.changePassword(host, activity);
        type(screen, "anna-pass-1", "anna-pass-2", "anna-pass-3");
        assertEquals("Passwords do not match", error(screen, R.id.confirm_password_info));
        // The same screen is reused: this call overwrites all three fields, so only the check that
        // the new password differs from the old one refuses.
        type(screen, "anna-pass-1", "anna-pass-1", "anna-pass-1");
        assertEquals("The new password must differ from the old one", error(screen, R.id.new_password_info));
        // One host step gives any request a chance to run; the change password screen must still
        // be shown.
        host.step();
        assertTrue(Host.screen(activity) instanceof ChangePasswordFragment);
    }

    @Test
    public void wrongOldPasswordIsRefusedOnItsField() throws Exception {
        MainActivity activity = AccountSteps.signedIn(host);
        View screen = AccountSteps.changePassword(host, activity);
        type(screen, "not-her-password", "anna-pass-2", "anna-pass-2");
        // Unlike the local checks, this refusal comes from the server, so the test waits for it;
        // no toast may have been shown.
        host.runUntil("the refusal", () -> "Wrong password".equals(error(screen, R.id.old_password_info)));
        assertTrue(Host.screen(activity) instanceof ChangePasswordFragment);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
