/*
 * Checks the forgot password screen reached from the e-mail login screen. setUp does that
 * navigation before each test and keeps the activity, the screen's view and the e-mail
 * TextInputLayout in fields. The tests then only type, press approve and check the toast, the
 * field error and the host server's outbox.
 */
package com.beldenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.beldenix.Host;
import com.beldenix.classic.R;
import com.beldenix.fragments.ForgetPasswordFragment;
import com.beldenix.fragments.LoginFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Forgot password, from the e-mail login screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private Host host;
    private MainActivity activity;
    private View screen;
    private TextInputLayout email;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The flag must be on before launch so the login screen, and its forgot password link,
        // appear; tearDown turns it off.
        MainActivity.ENABLE_LOGIN_SCREEN = true;
        activity = host.launch();
        host.runUntil("the login screen", () -> Host.screen(activity) instanceof LoginFragment);
        Host.screen(activity).getView().findViewById(R.id.tvForgetPassword).performClick();
        host.runUntil("the forgot password screen", () -> Host.screen(activity) instanceof ForgetPasswordFragment);
        screen = Host.screen(activity).getView();
        email = screen.findViewById(R.id.tilEmail);
    }

    @After
    public void tearDown() {
        MainActivity.ENABLE_LOGIN_SCREEN = false;
        host.stop();
    }

    @Test
    public void knownEmailGetsTheResetAsTheServerRecordedIt() throws Exception {
        email.getEditText().setText("anna.tester@example.org");
        screen.findViewById(R.id.btApprove).performClick();
        host.runUntil("back on the login screen", () -> Host.screen(activity) instanceof LoginFragment);
        assertEquals("password reminder written to the server's outbox (this server sends no mail)", ShadowToast.getTextOfLatestToast());
        // The reset is recorded in the server's outbox, and its first entry must be addressed to
        // the typed e-mail.
        assertTrue(host.server.outbox().get(0).startsWith("Mail to anna.tester@example.org:"));
    }

    @Test
    public void emptyOrUnknownEmailIsRefusedOnTheField() throws Exception {
        // An empty field is refused at once with Required, while an unknown address needs the
        // server's answer, so that error is waited for.
        screen.findViewById(R.id.btApprove).performClick();
        assertEquals("Required", email.getError().toString());
        email.getEditText().setText("nobody@example.org");
        screen.findViewById(R.id.btApprove).performClick();
        host.runUntil("the refusal", () -> email.getError() != null && email.getError().length() > 0);
        assertEquals("no account with this login", email.getError().toString());
        assertTrue(Host.screen(activity) instanceof ForgetPasswordFragment);
        // Neither refusal may leave anything in the outbox.
        assertTrue(host.server.outbox().isEmpty());
    }
}
