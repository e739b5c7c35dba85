/*
 * Robolectric tests for the two registration steps reached from the e-mail login screen. setUp
 * turns on the static login-screen flag, launches the app and moves to the first step. firstStep
 * submits a phone number and an e-mail address. secondStep does this with valid values, confirms
 * the thanks dialog and returns the PIN screen. PINs are read from the test server's outbox, and
 * an incoming SMS is simulated with a hand-built PDU broadcast.
 */
package com.beldenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldenix.Host;
import com.beldenix.classic.R;
import com.beldenix.fragments.LoginFragment;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.RegisterFragmentFinal;
import com.beldenix.fragments.RegisterFragmentInitial;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Registration in two steps, from the e-mail login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Typed with spaces on purpose; the server's outbox addresses the SMS to "+12125550177", which
     * is the form pin() is called with.
     */
    private static final String PHONE = "+1 212 555 0177";
    private static final String EMAIL = "new.person@example.org";
    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The flag is static, so it stays set for the whole process; tearDown sets it back to
        // false so other test classes launch without the login screen.
        MainActivity.ENABLE_LOGIN_SCREEN = true;
        activity = host.launch();
        host.runUntil("the login screen", () -> Host.screen(activity) instanceof LoginFragment);
        Host.screen(activity).getView().findViewById(R.id.btSignUp).performClick();
        host.runUntil("the first step", () -> Host.screen(activity) instanceof RegisterFragmentInitial);
    }

    @After
    public void tearDown() {
        MainActivity.ENABLE_LOGIN_SCREEN = false;
        host.stop();
    }

    /**
     * Returns the first screen so a caller can read the field errors after the click.
     */
    private View firstStep(String phone, String email) throws Exception {
        View first = Host.screen(activity).getView();
        ((TextInputLayout) first.findViewById(R.id.tilPhone)).getEditText().setText(phone);
        ((TextInputLayout) first.findViewById(R.id.tilEmail)).getEditText().setText(email);
        first.findViewById(R.id.btApprove).performClick();
        return first;
    }

    private View secondStep() throws Exception {
        firstStep(PHONE, EMAIL);
        host.runUntil("the second step", () -> Host.screen(activity) instanceof RegisterFragmentFinal);
        // Passing the first step shows a thanks dialog over the second step; btn3 closes it.
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.thxForRegistration), ((TextView) thanks.findViewById(R.id.dlg_title)).getText().toString());
        thanks.findViewById(R.id.btn3).performClick();
        return Host.screen(activity).getView();
    }

    /** The last PIN the server wrote to its outbox for the given addressee. */
    private String pin(String to) {
        String pin = null;
        for (String m : host.server.outbox()) {
            // Pattern.quote makes the "+" and "." of the addressee literal. The lazy part takes
            // the first run of four or more digits after the prefix, so for an entry "SMS to
            // +12125550177: code 4711" the PIN is "4711".
            Matcher x = Pattern.compile("^(?:SMS|Mail) to " + Pattern.quote(to) + ":.*?([0-9]{4,})").matcher(m);
            // Later entries overwrite earlier matches, so after a resend the newest PIN wins. If
            // nothing matches, the result is null.
            if (x.find()) pin = x.group(1);
        }
        return pin;
    }

    private static EditText field(View screen, int layout) {
        return ((TextInputLayout) screen.findViewById(layout)).getEditText();
    }

    @Test
    public void typedPinsRegisterAndSignIn() throws Exception {
        View second = secondStep();
        field(second, R.id.tilPhone).setText(pin("+12125550177"));
        field(second, R.id.tilEmail).setText(pin(EMAIL));
        second.findViewById(R.id.btApprove).performClick();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
    }

    @Test
    public void invalidPhoneIsRefusedOnTheField() throws Exception {
        View first = firstStep("12", EMAIL);
        // "12" is too short to pass, so the field shows its error. The empty outbox shows that no
        // PIN was sent.
        host.step();
        assertEquals(activity.getString(R.string.valid_phone_required), ((TextInputLayout) first.findViewById(R.id.tilPhone)).getError().toString());
        assertTrue(host.server.outbox().isEmpty());
    }

    @Test
    public void wrongPinIsRefusedOnItsField() throws Exception {
        View second = secondStep();
        // "000000" is not the PIN that was sent, so the server refuses it and the screen stays on
        // the second step.
        field(second, R.id.tilPhone).setText("000000");
        field(second, R.id.tilEmail).setText(pin(EMAIL));
        second.findViewById(R.id.btApprove).performClick();
        TextInputLayout phonePin = second.findViewById(R.id.tilPhone);
        host.runUntil("the refusal", () -> phonePin.getError() != null && phonePin.getError().length() > 0);
        assertTrue(Host.screen(activity) instanceof RegisterFragmentFinal);
    }

    @Test
    public void incomingSmsConfirmsThePhone() throws Exception {
        View second = secondStep();
        // The first outbox entry is taken as the SMS; everything up to and including the first ":
        // " is cut off, leaving the text the phone would receive.
        String sms = host.server.outbox().get(0);
        String text = sms.substring(sms.indexOf(": ") + 2);
        // The extras match the system's SMS broadcast: "pdus" holds the raw PDUs and "format"
        // names the 3GPP encoding.
        host.app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu("12125550100", text)}).putExtra("format", "3gpp"), null);
        EditText phonePin = field(second, R.id.tilPhone);
        // A confirmed phone PIN field turns disabled and shows the confirmed text, while the
        // e-mail field stays editable.
        host.runUntil("the phone confirmed", () -> !phonePin.isEnabled());
        assertEquals(activity.getString(R.string.confirmed), phonePin.getText().toString());
        assertTrue(field(second, R.id.tilEmail).isEnabled());
    }

    @Test
    public void repeatCodeSendsNewPins() throws Exception {
        View second = secondStep();
        String first = pin(EMAIL);
        second.findViewById(R.id.tvRepeatCode).performClick();
        host.runUntil("the notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.information).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title)).getText().toString()));
        // The first step sent two PINs, one by SMS and one by mail, and the resend adds two more,
        // so the outbox holds 4.
        assertEquals(4, host.server.outbox().size());
        assertNotEquals(first, pin(EMAIL));
    }

    @Test
    public void callApproveReportsThatNoCallCanBePlaced() throws Exception {
        View second = secondStep();
        second.findViewById(R.id.tvApproveByPhone).performClick();
        host.runUntil("the call dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn3).performClick();
        TextInputLayout phonePin = second.findViewById(R.id.tilPhone);
        host.runUntil("the answer", () -> phonePin.getError() != null && phonePin.getError().length() > 0);
        // The server's message appears as the phone PIN field's error, and the field stays
        // editable for a typed PIN.
        assertEquals("this server cannot place verification calls", phonePin.getError().toString());
        assertTrue(field(second, R.id.tilPhone).isEnabled());
    }

    /** An SMS-DELIVER PDU (3GPP, GSM 7-bit) as the radio hands it to the phone. */
    static byte[] deliverPdu(String from, String text) {
        // The sender's length is written as its count of digits, not bytes.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);
        o.write(0x04);
        o.write(from.length());
        o.write(0x91);
        // Digits are packed two to a byte with the later digit in the high nibble; an odd count
        // pads the last high nibble with 0xF. For example "12125550100" (11 digits) starts with
        // 0x21 and ends with 0xF0.
        for (int i = 0; i < from.length(); i += 2) {
            int lo = from.charAt(i) - '0';
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            o.write(hi << 4 | lo);
        }
        o.write(0x00);
        o.write(0x00);
        for (int b : new int[] {0x62, 0x21, 0x71, 0x81, 0x21, 0x21, 0x00}) o.write(b);
        // The length field counts characters (7-bit septets), not the bytes that follow.
        o.write(text.length());
        int acc = 0;
        int bits = 0;
        // Each character's low 7 bits go in at the current bit offset, least significant first,
        // and whole bytes are emitted as soon as 8 bits are ready. Eight characters fill exactly 7
        // bytes.
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                o.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits of the last character go out in one final, partly filled byte.
        if (bits > 0) o.write(acc & 0xff);
        return o.toByteArray();
    }
}
