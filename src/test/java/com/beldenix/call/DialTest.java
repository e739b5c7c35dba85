/*
 * Exercises the dialer from end to end: typing and editing a number, filling it from tel: intents,
 * the country hint and the error line under the number, the call type dialog, GSM calls handed to
 * the phone dialer, and whether callback is offered. Each test gets a new Host and signs in
 * through CallFlow.signIn, except the callback test, which goes through the SIM screen. Each then
 * drives the UI with CallFlow's helpers and polls with runUntil wherever the app answers later.
 * The TextInputLayout around the number carries the recognised country as its hint and cost or
 * validation messages as its error.
 */
package com.beldenix.call;

import static com.beldenix.call.CallFlow.call;
import static com.beldenix.call.CallFlow.callTypes;
import static com.beldenix.call.CallFlow.chooseCallType;
import static com.beldenix.call.CallFlow.find;
import static com.beldenix.call.CallFlow.setting;
import static com.beldenix.call.CallFlow.dialer;
import static com.beldenix.call.CallFlow.number;
import static com.beldenix.call.CallFlow.press;
import static com.beldenix.call.CallFlow.signIn;
import static com.beldenix.call.CallFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.PrepareCall;
import com.beldenix.fragments.CallbackInfoFragment;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.MyConfirmedNumberFragment;
import com.beldenix.fragments.MySimFragment;
import com.beldenix.fragments.OngoingCallFragment;
import com.beldenix.fragments.dialog.CallTypeDialogFragment;
import com.beldenix.service.WorkerService;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Looked up through the dialer fragment on each call rather than kept, so it always reads the
     * current dialer view.
     */
    private static TextInputLayout field(MainActivity activity) {
        return dialer(activity).getView().findViewById(R.id.tilPhone);
    }

    @Test
    public void keypadBackspaceAndTelIntentFillTheNumberAndTheCallGoesOut() throws Exception {
        MainActivity activity = signIn(host);
        // type clears the default prefix with a long press on backspace, so the keys land after
        // the "+" and give +4930123457.
        type(host, activity, "4930123457");
        // One backspace drops the last 7 and the key 6 gives +4930123456. Both are asserted
        // without waiting, so the test relies on key clicks updating the field at once.
        dialer(activity).getView().findViewById(R.id.backspace).performClick();
        press(activity, "6");
        assertEquals("+4930123456", number(activity).getText().toString());
        // The +49 prefix makes the hint name the country.
        assertEquals("Germany", field(activity).getHint().toString());

        // ACTION_DIAL is handed to the running activity: its number replaces the typed one, and
        // the hint follows the new +44 prefix.
        host.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+442079460123")));
        host.runUntil("the number from the tel: intent", () -> number(activity).getText().toString().equals("+442079460123"));
        assertEquals("United Kingdom", field(activity).getHint().toString());

        call(host, activity);
        host.runUntil("the call screen", () -> Host.screen(activity) instanceof OngoingCallFragment);
        TextView shown = activity.findViewById(R.id.tvNumber);
        // The call screen shows the number grouped, "+44 20 7946 0123", while the dialer holds it
        // ungrouped.
        host.runUntil("the called number", () -> shown.getText().toString().equals("+44 20 7946 0123"));
        // Cancelling the call returns to the dialer, leaving no call screen behind for later
        // steps.
        activity.findViewById(R.id.cancel_call).performClick();
        host.runUntil("the dialer again", () -> !(Host.screen(activity) instanceof OngoingCallFragment));
    }

    @Test
    public void aTelNumberWithoutPlusIsTakenAsInternationalAndAnInvalidNumberIsRefused() throws Exception {
        MainActivity activity = signIn(host);
        // A tel: number without "+" is shown with one added, so 4930123456 becomes +4930123456.
        host.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:4930123456")));
        host.runUntil("the number from the tel: intent", () -> number(activity).getText().toString().equals("+4930123456"));

        // After the prefix is cleared, only "+12" is left, which the field flags as an unknown
        // destination before any call is tried.
        type(host, activity, "12");
        assertEquals("Unknown destination", String.valueOf(field(activity).getError()));
        // Calling anyway is refused with a toast, and the call screen never opens.
        call(host, activity);
        host.runUntil("the refusal", () -> "Wrong number format".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Host.screen(activity) instanceof OngoingCallFragment);
    }

    /** A tel: link handed to the running app without an action fills the dialer with the number. */
    @Test
    public void aTelLinkWithoutActionFillsTheNumber() throws Exception {
        MainActivity activity = signIn(host);
        host.newIntent(new Intent().setData(Uri.parse("tel:4930123456")));
        // The same rule of adding "+" applies to the link, as it does with an action.
        host.runUntil("the number from the tel: link", () -> number(activity).getText().toString().equals("+4930123456"));
    }

    @Test
    public void theCostPerMinuteComesFromTheRateTableOrTellsWhatIsMissing() throws Exception {
        MainActivity activity = signIn(host);
        // The call cost preference is switched on first so that the error line under the number
        // carries the per-minute estimate.
        setting(host, activity, R.string.preference_show_call_cost);
        type(host, activity, "4930123451");
        // The test server's rate for this number is 0.025 USD per minute.
        host.runUntil("the cost under the number", () -> "0.025 USD/min".equals(String.valueOf(field(activity).getError())));

        // the opened dialog asks for the estimate again; a type picked while it runs cancels it and asks anew
        chooseCallType(host, activity, R.id.tvGSM);
        // For GSM the line shows the operator's charge instead of a rate.
        host.runUntil("the operator's charge for GSM", () -> "operator charge".equals(String.valueOf(field(activity).getError())));

        // Switching back to SIP brings the per-minute rate back.
        chooseCallType(host, activity, R.id.tvSIP);
        host.runUntil("the cost again", () -> "0.025 USD/min".equals(String.valueOf(field(activity).getError())));
        // With the test server stopped, the estimate cannot be fetched. A new number is typed to
        // ask again, and the line reports that a connection is missing.
        host.server.stop();
        type(host, activity, "4930123452");
        host.runUntil("the missing connection", () -> "Internet connection required".equals(String.valueOf(field(activity).getError())));
    }

    @Test
    public void theCallTypeDialogOffersWhatTheConnectionAllowsAndSwitchesEncryption() throws Exception {
        MainActivity activity = signIn(host);
        // Right after sign-in SIP is enabled and selected, while callback and both call-through
        // rows are disabled.
        CallTypeDialogFragment dialog = callTypes(host, activity);
        View rows = dialog.getView();
        assertTrue(rows.findViewById(R.id.tvSIP).isEnabled());
        assertTrue(rows.findViewById(R.id.tvSIP).isSelected());
        assertTrue(rows.findViewById(R.id.tvAuto).isEnabled());
        assertTrue(rows.findViewById(R.id.tvGSM).isEnabled());
        assertFalse("no SIM of the account in the phone", rows.findViewById(R.id.tvCallback).isEnabled());
        assertFalse(rows.findViewById(R.id.tvCallthroughGPRS).isEnabled());
        assertFalse(rows.findViewById(R.id.tvCallthroughDTMF).isEnabled());
        TextView encryption = rows.findViewById(R.id.tvEncrypt);
        // The row's label, OFF or ON after a line break, is how the test reads the encryption
        // state.
        assertEquals("Encryption\nOFF", encryption.getText().toString());
        encryption.performClick();
        host.runUntil("encryption on", () -> encryption.getText().toString().equals("Encryption\nON"));
        // Picking Auto closes the dialog, and reopening it shows Auto still selected. The reopened
        // dialog is dismissed so it does not cover the dialer.
        rows.findViewById(R.id.tvAuto).performClick();
        host.runUntil("the call type dialog to close", () -> find(activity, CallTypeDialogFragment.class) == null);
        assertTrue(callTypes(host, activity).getView().findViewById(R.id.tvAuto).isSelected());
        find(activity, CallTypeDialogFragment.class).dismiss();

        // Turning encryption on replaces the SIP core, so the old one is kept and the test waits
        // for a different core that is secure and valid for SIP before dialing.
        LinphoneCore plain = LinphoneCoreFactory.instance().getCore();
        host.runUntil("the encrypted SIP account", () -> LinphoneCoreFactory.instance().getCore() != plain
                && WorkerService.getCallState().isSecure() && WorkerService.connectionValidity.isValidCallType(PrepareCall.CallType.SIP));
        type(host, activity, "4930123453");
        call(host, activity);
        // During a secure call the call screen shows the encryption box.
        host.runUntil("the encrypted SIP call", () -> Host.screen(activity) instanceof OngoingCallFragment
                && activity.findViewById(R.id.cbEncrypt).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.cancel_call).performClick();
        host.runUntil("the dialer again", () -> !(Host.screen(activity) instanceof OngoingCallFragment));
    }

    @Test
    public void aGsmCallIsHandedToThePhoneDialer() throws Exception {
        // Registers a resolvable ACTION_CALL target for exactly this number before sign-in, so the
        // app's GSM call intent finds one activity in the phone's telecom package.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.server.telecom";
        dialer.activityInfo.name = "com.android.server.telecom.components.UserCallActivity";
        dialer.activityInfo.applicationInfo = new ApplicationInfo();
        dialer.activityInfo.applicationInfo.packageName = dialer.activityInfo.packageName;
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "+4930123454", null)), dialer);
        MainActivity activity = signIn(host);
        chooseCallType(host, activity, R.id.tvGSM);
        type(host, activity, "4930123454");
        call(host, activity);
        // Drains the queue of started activities on each poll, skipping anything started earlier.
        // Only the ACTION_CALL intent is checked, for its number and for an explicit package,
        // which means no chooser.
        host.runUntil("the dial intent", () -> {
            Intent started;
            while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CALL.equals(started.getAction())) {
                    assertEquals("+4930123454", started.getData().getSchemeSpecificPart());
                    assertEquals("the phone's own dialer, no chooser", "com.android.server.telecom", started.getPackage());
                    return true;
                }
            }
            return false;
        });
        // A GSM call leaves the app on its dialer instead of opening its own call screen.
        assertFalse(Host.screen(activity) instanceof OngoingCallFragment);
    }

    @Test
    public void aCallbackIsOfferedForTheAccountsSimOutOfRoamingOnlyIfAllowedAndTheServerSaysItCannotCallBack() throws Exception {
        // A subscriber id and roaming are set before launch, and the test then expects the SIM
        // screen instead of the main screen.
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId("310260000000101");
        shadowOf(phone).setIsNetworkRoaming(true);
        MainActivity activity = host.googleAccount(CallFlow.ANNA).launch();
        host.runUntil("the SIM screen", () -> Host.screen(activity) instanceof MySimFragment);
        RecyclerView sims = Host.screen(activity).getView().findViewById(R.id.list);
        host.runUntil("the account's numbers", () -> sims.getChildCount() > 0);
        // Tapping the first number opens its dialog, and its activate button leads on to the main
        // screen.
        sims.getChildAt(0).performClick();
        host.runUntil("the number's dialog", () -> find(activity, MyConfirmedNumberFragment.class) != null
                && find(activity, MyConfirmedNumberFragment.class).getView() != null);
        find(activity, MyConfirmedNumberFragment.class).getView().findViewById(R.id.activate).performClick();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        host.runUntil("the SIP registration", () -> WorkerService.connectionValidity.isValidCallType(PrepareCall.CallType.SIP));
        // While roaming, callback stays disabled until the call-in-roaming setting is turned on.
        CallTypeDialogFragment roaming = callTypes(host, activity);
        assertFalse("no callback in roaming", roaming.getView().findViewById(R.id.tvCallback).isEnabled());
        roaming.dismiss();
        setting(host, activity, R.string.preference_call_in_roaming);

        CallTypeDialogFragment dialog = callTypes(host, activity);
        // This time the row is waited for instead of asserted at once.
        host.runUntil("callback offered", () -> dialog.getView().findViewById(R.id.tvCallback).isEnabled());
        dialog.getView().findViewById(R.id.tvCallback).performClick();
        host.runUntil("the call type dialog to close", () -> find(activity, CallTypeDialogFragment.class) == null);
        type(host, activity, "4930123455");
        call(host, activity);
        // The server refuses callback, so the app toasts the refusal and reopens the call type
        // dialog, and the callback info screen never appears.
        host.runUntil("the answer", () -> "The selected call type is unavailable: Callback".equals(ShadowToast.getTextOfLatestToast()));
        host.runUntil("the call type dialog again", () -> find(activity, CallTypeDialogFragment.class) != null);
        assertNull(find(activity, CallbackInfoFragment.class));
    }
}
