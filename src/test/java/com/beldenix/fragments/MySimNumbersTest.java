/*
 * Drives the own-number (My SIM) screens through a real app instance started by Host, with a local
 * test server whose outgoing SMS and mail are read back through host.server.outbox(). Each test
 * signs in a Google account, waits for a given screen, taps views by id and polls the UI with
 * host.runUntil until the expected state appears. The helpers share the activity field, which
 * start sets, so start must run before any helper that reads the current screen. The NEW account
 * begins with no number and the SEED account with one confirmed number.
 */
package com.beldenix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.GetAvailableCallerIdsList;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Own numbers from the start: the My SIM list, adding, confirming and the confirmed number's actions. */
@RunWith(RobolectricTestRunner.class)
public class MySimNumbersTest {
    /**
     * The account that already owns the confirmed number +12125550101.
     */
    private static final String SEED = "anna.tester@example.org";
    /**
     * An account with no number, so the app opens on My SIM instead of the main screen.
     */
    private static final String NEW = "new.person@example.org";
    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void newAccountOpensOnMySimAndMovesToMainOnceItsNumberIsConfirmed() throws Exception {
        MySimFragment sim = start(NEW, MySimFragment.class);
        // The warning is shown while the list is empty, and is hidden once a number is added.
        assertEquals(View.VISIBLE, view(sim, R.id.warn_text).getVisibility());
        ConfirmMyNumberFragment confirm = addNumber("+1 212 555 0177");
        // btn1 leaves the confirm screen without a code, so the number stays in the list as not
        // confirmed.
        click(confirm, R.id.btn1);
        shown(MySimFragment.class);
        // A status is appended only while a row's status view is visible, which gives the "Not
        // confirmed" suffix here.
        host.runUntil("the new row", () -> rows(sim).equals(List.of("+12125550177 Not confirmed")));
        assertEquals(View.GONE, view(sim, R.id.warn_text).getVisibility());
        ((RecyclerView) view(sim, R.id.list)).getChildAt(0).performClick();
        confirm = shown(ConfirmMyNumberFragment.class);
        ((EditText) view(confirm, R.id.code)).setText(lastCode());
        click(confirm, R.id.btn3);
        // Confirming the only number of a new account moves on to the main screen, not back to the
        // list.
        shown(MainFragment.class);
        assertEquals("Phone confirmed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addNumberRefusesAnInvalidNumberOnTheFieldAndSaysWhenItIsAlreadyConfirmed() throws Exception {
        start(SEED, MainFragment.class);
        // In the drawer, position 2 is the My SIM entry.
        drawerItem(2);
        MySimFragment sim = shown(MySimFragment.class);
        host.runUntil("the seed's number", () -> rows(sim).equals(List.of("+12125550101")));
        click(sim, R.id.fab);
        AddMyNumberFragment add = shown(AddMyNumberFragment.class);
        ((EditText) view(add, R.id.etPhoneNumber)).setText("+1 212");
        click(add, R.id.btn3);
        assertEquals("Invalid phone number", ((TextInputLayout) view(add, R.id.tilPhone)).getError().toString());
        ((EditText) view(add, R.id.etPhoneNumber)).setText("+1 212 555 0101");
        // Editing the field clears the error before the next submit.
        assertNull(((TextInputLayout) view(add, R.id.tilPhone)).getError());
        click(add, R.id.btn3);
        shown(MySimFragment.class);
        host.runUntil("the toast", () -> "This number is already confirmed".equals(ShadowToast.getTextOfLatestToast()));
        // An empty outbox shows that no confirmation SMS was sent for a number that is already
        // confirmed.
        assertEquals(List.of(), host.server.outbox());
        assertEquals(List.of("+12125550101"), rows(sim));
    }

    @Test
    public void wrongCodeIsRefusedWithTheServersCountAndResendSendsANewCode() throws Exception {
        start(NEW, MySimFragment.class);
        ConfirmMyNumberFragment confirm = addNumber("+1 212 555 0177");
        assertEquals("+12125550177", ((TextView) view(confirm, R.id.dlg_title)).getText().toString());
        String first = lastCode();
        ((EditText) view(confirm, R.id.code)).setText(first.equals("000000") ? "111111" : "000000");
        click(confirm, R.id.btn3);
        // The count in the message comes from the server's answer.
        toast("wrong code (1 of 5 tries)");
        click(confirm, R.id.resend);
        toast("The confirmation code was sent");
        // One SMS for the add and one for the resend.
        assertEquals(2, host.server.outbox().size());
        assertTrue(host.server.outbox().get(1).startsWith("SMS to +12125550177: Confirmation code "));
        // After both the refusal and the resend, the same confirm screen instance is still shown.
        assertTrue(Host.screen(activity) == confirm);
    }

    @Test
    public void confirmationByCallEndsWithTheServersAnswer() throws Exception {
        start(NEW, MySimFragment.class);
        ConfirmMyNumberFragment confirm = addNumber("+1 212 555 0177");
        click(confirm, R.id.call);
        // While the call request is pending, the call button is swapped for the waiting view; the
        // server's refusal swaps them back.
        assertEquals(View.GONE, view(confirm, R.id.call).getVisibility());
        assertEquals(View.VISIBLE, view(confirm, R.id.waitcall).getVisibility());
        toast("this server cannot place verification calls");
        assertEquals(View.VISIBLE, view(confirm, R.id.call).getVisibility());
        assertEquals(View.GONE, view(confirm, R.id.waitcall).getVisibility());
        assertTrue(Host.screen(activity) == confirm);
    }

    @Test
    public void deleteRemovesTheUnconfirmedNumber() throws Exception {
        MySimFragment sim = start(NEW, MySimFragment.class);
        ConfirmMyNumberFragment confirm = addNumber("+1 212 555 0177");
        click(confirm, R.id.delete);
        shown(MySimFragment.class);
        host.runUntil("the empty list", () -> rows(sim).isEmpty() && view(sim, R.id.warn_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void incomingSmsWithTheCodeConfirmsTheNumber() throws Exception {
        start(NEW, MySimFragment.class);
        addNumber("+1 212 555 0177");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{smsPdu("12125550999", "Confirmation code " + lastCode() + " from the test server")});
        // Delivered as the system delivers an incoming SMS, so the app reads the code from the
        // message text without the user typing it.
        host.app.sendOrderedBroadcast(sms, null);
        shown(MainFragment.class);
    }

    @Test
    public void confirmedNumberIsActivatedForTheSimInThePhone() throws Exception {
        // Set before launch so the app sees a SIM in the phone whose number it can activate.
        Shadows.shadowOf(host.app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000101");
        MySimFragment sim = start(SEED, MySimFragment.class);
        host.runUntil("the seed's number", () -> rows(sim).equals(List.of("+12125550101")));
        ((RecyclerView) view(sim, R.id.list)).getChildAt(0).performClick();
        MyConfirmedNumberFragment number = shown(MyConfirmedNumberFragment.class);
        // The delete action is hidden for this number.
        assertEquals(View.GONE, view(number, R.id.delete).getVisibility());
        click(number, R.id.activate);
        shown(MainFragment.class);
        assertEquals("+12125550101", activity.getActiveSimNumber());
        drawerItem(2);
        MySimFragment again = shown(MySimFragment.class);
        // Reopening the list shows the activated number with the Active status.
        host.runUntil("the active row", () -> rows(again).equals(List.of("+12125550101 Active")));
    }

    @Test
    public void confirmedNumberIsDeleted() throws Exception {
        start(SEED, MainFragment.class);
        drawerItem(2);
        MySimFragment sim = shown(MySimFragment.class);
        ConfirmMyNumberFragment confirm = addNumber("+1 212 555 0177");
        ((EditText) view(confirm, R.id.code)).setText(lastCode());
        click(confirm, R.id.btn3);
        shown(MySimFragment.class);
        host.runUntil("two numbers", () -> rows(sim).equals(List.of("+12125550101", "+12125550177")));
        // Waits for the caller id list to include the new number first, so the check after the
        // delete shows a removal and not an addition that never came.
        host.runUntil("the new caller id", () -> callerIds().contains("+12125550177")); // pushed by the server
        ((RecyclerView) view(sim, R.id.list)).getChildAt(1).performClick();
        MyConfirmedNumberFragment number = shown(MyConfirmedNumberFragment.class);
        assertEquals(View.VISIBLE, view(number, R.id.delete).getVisibility());
        click(number, R.id.delete);
        shown(MySimFragment.class);
        host.runUntil("one number", () -> rows(sim).equals(List.of("+12125550101")));
        host.runUntil("the caller id gone", () -> callerIds().equals(List.of("+12125550101")));
    }

    // --- helpers

    private <T extends Fragment> T start(String email, Class<T> first) throws Exception {
        // Sets the shared activity that every screen helper reads.
        activity = host.googleAccount(email).launch();
        return shown(first);
    }

    private <T extends Fragment> T shown(Class<T> type) throws Exception {
        // Polls until the current screen is an instance of the type, then returns it already cast.
        host.runUntil(type.getSimpleName(), () -> type.isInstance(Host.screen(activity)));
        return type.cast(Host.screen(activity));
    }

    private ConfirmMyNumberFragment addNumber(String number) throws Exception {
        // Taps the add button of whatever screen is current, so the caller must already be on My
        // SIM.
        click(Host.screen(activity), R.id.fab);
        AddMyNumberFragment add = shown(AddMyNumberFragment.class);
        ((EditText) view(add, R.id.etPhoneNumber)).setText(number);
        click(add, R.id.btn3);
        return shown(ConfirmMyNumberFragment.class);
    }

    private void drawerItem(int position) throws Exception {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The adapter's own row view is passed, and the position is also used as the item id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    /** The numbers the Caller ID list offers. */
    private List<String> callerIds() {
        List<String> numbers = new ArrayList<>();
        for (GetAvailableCallerIdsList.CallerID id : GetAvailableCallerIdsList.callerIDs(host.app)) numbers.add(id.getNumber());
        return numbers;
    }

    private static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static void click(Fragment f, int id) {
        // Clears earlier toasts so that a toast check after the click matches only a toast shown
        // after it.
        ShadowToast.reset();
        view(f, id).performClick();
    }

    private void toast(String text) throws Exception {
        host.runUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The code of the server's last SMS. */
    private String lastCode() {
        List<String> out = host.server.outbox();
        // Keeps only the digits after "Confirmation code" in the last outgoing message, e.g. "SMS
        // to +12125550177: Confirmation code 123456 from …" gives "123456". A message that does
        // not match is returned whole.
        return out.get(out.size() - 1).replaceAll(".*Confirmation code (\\d+) from.*", "$1");
    }

    /** Each row of the My SIM list: the number and, where shown, its state. */
    private static List<String> rows(MySimFragment sim) {
        RecyclerView list = (RecyclerView) view(sim, R.id.list);
        List<String> rows = new ArrayList<>();
        // Only the child views the RecyclerView has attached are read, in their on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView status = list.getChildAt(i).findViewById(R.id.status);
            String number = ((TextView) list.getChildAt(i).findViewById(R.id.number)).getText().toString();
            rows.add(status.getVisibility() == View.VISIBLE ? number + " " + status.getText() : number);
        }
        return rows;
    }

    /** An SMS-DELIVER PDU in UCS-2 from an international number. */
    private static byte[] smsPdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A zero-length service centre address, so the PDU starts directly with the deliver
        // fields.
        b.write(0); // no service centre
        b.write(0x04);
        // The address length counts digits, not bytes: 11 for "12125550999".
        b.write(from.length());
        // The type-of-address octet for an international number.
        b.write(0x91);
        // An odd digit count is padded with F so the digits pair up: "12125550999" becomes
        // "12125550999F".
        String d = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < d.length(); i += 2) {
            // Each pair is written with its two digits swapped, as semi-octets: "12" is written as
            // the byte 0x21.
            b.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        }
        b.write(0); // protocol id
        b.write(0x08); // UCS-2
        b.writeBytes(new byte[]{0x62, 0x21, 0x71, (byte) 0x81, 0x03, 0, 0});
        // UTF-16BE encodes each character of this text as two bytes, as UCS-2 requires.
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // The user data length is the number of octets, so the text must stay within 255 bytes.
        b.write(ud.length);
        b.writeBytes(ud);
        return b.toByteArray();
    }
}
