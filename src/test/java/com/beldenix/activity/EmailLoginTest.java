/*
 * Exercises the e-mail login screen that MainActivity shows while ENABLE_LOGIN_SCREEN is on; setUp
 * turns the flag on before each test's launch and tearDown turns it off. The tests reach the inner
 * EditTexts through field, press sign in, and then check the screen reached, toasts, field errors
 * and the login and password that BeldenixOperation keeps.
 */
package com.beldenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beldenix.Host;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.fragments.LoginFragment;
import com.beldenix.fragments.MainFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The e-mail login screen (shown when the code enables it) and its social buttons. */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Set before the tests launch, so each launch in this class opens the login screen.
        MainActivity.ENABLE_LOGIN_SCREEN = true;
    }

    @After
    public void tearDown() {
        MainActivity.ENABLE_LOGIN_SCREEN = false;
        host.stop();
    }

    static EditText field(View screen, int layout) {
        // Takes the id of a TextInputLayout, not of the EditText, and returns the EditText inside
        // that layout.
        return ((TextInputLayout) screen.findViewById(layout)).getEditText();
    }

    @Test
    public void rememberedLoginSignsInAndKeepsThePassword() throws Exception {
        MainActivity activity = host.launch();
        host.runUntil("the login screen", () -> Host.screen(activity) instanceof LoginFragment);
        View login = Host.screen(activity).getView();
        field(login, R.id.tilEmail).setText("anna.tester@example.org");
        EditText password = field(login, R.id.tilPassword);
        password.setText("anna-pass-1");
        CheckBox eye = login.findViewById(R.id.showPassword);
        // The show-password box toggles masking: the first click clears the transformation so the
        // text is plain, and the second restores PasswordTransformationMethod.
        eye.performClick();
        assertNull(password.getTransformationMethod());
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        ((CheckBox) login.findViewById(R.id.cbRememberMe)).performClick();
        // Remember me was ticked just before, so the accepted password must be stored once the
        // main screen shows.
        login.findViewById(R.id.btSignIn).performClick();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        assertEquals("anna-pass-1", BeldenixOperation.getAccountPassword(activity));
    }

    @Test
    public void wrongPasswordIsRefusedAndNotKept() throws Exception {
        MainActivity activity = host.launch();
        host.runUntil("the login screen", () -> Host.screen(activity) instanceof LoginFragment);
        View login = Host.screen(activity).getView();
        field(login, R.id.tilEmail).setText("anna.tester@example.org");
        field(login, R.id.tilPassword).setText("not-her-password");
        login.findViewById(R.id.btSignIn).performClick();
        host.runUntil("the refusal", () -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the login screen shows again as a new view, so the wait also requires
        // a view other than the one typed into; no password may be stored.
        host.runUntil("the login screen again", () -> Host.screen(activity) instanceof LoginFragment && Host.screen(activity).getView() != login);
        assertNull(BeldenixOperation.getAccountPassword(activity));
    }

    @Test
    public void emptyFieldsSendNothing() throws Exception {
        MainActivity activity = host.launch();
        host.runUntil("the login screen", () -> Host.screen(activity) instanceof LoginFragment);
        View login = Host.screen(activity).getView();
        // With both fields empty, the Required error appears at once, without a host step, and no
        // login is stored.
        login.findViewById(R.id.btSignIn).performClick();
        assertEquals("Required", ((TextInputLayout) login.findViewById(R.id.tilEmail)).getError().toString());
        assertNull(BeldenixOperation.getAccountLogin(activity));
    }

    @Test
    public void googleButtonSignsInWithThePhoneAccount() throws Exception {
        MainActivity activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the login screen", () -> Host.screen(activity) instanceof LoginFragment);
        View login = Host.screen(activity).getView();
        // The Google button signs in with the account on the phone; no password is kept for it.
        login.findViewById(R.id.ivSignInGooglePlus).performClick();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        assertNull(BeldenixOperation.getAccountPassword(activity));
    }
}
