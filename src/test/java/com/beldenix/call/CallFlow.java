package com.beldenix.call;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.PrepareCall;
import com.beldenix.fragments.DialerFragment;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.SettingsFragment;
import com.beldenix.fragments.dialog.CallTypeDialogFragment;
import com.beldenix.service.WorkerService;
import com.beldenix.ui.drawer.NavigationDrawer;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;

/** Steps of the call tests: sign in, find screens and dialogs, use the dialer as a user does. */
final class CallFlow {
    static final String ANNA = "anna.tester@example.org";

    private CallFlow() {
    }

    /**
     * Signs the seed account in and waits for the main screen and for a SIP engine of this run set up with the
     * account from the server (the app's call state is static: an earlier test's engine and registration remain).
     */
    static MainActivity signIn(Host host) throws Exception {
        LinphoneCore before = LinphoneCoreFactory.instance().getCore();
        MainActivity activity = host.googleAccount(ANNA).launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        host.runUntil("the SIP registration", () -> LinphoneCoreFactory.instance().getCore() != before
                && LinphoneCoreFactory.instance().getCore().getProxyConfigList().length > 0
                && WorkerService.connectionValidity.isValidCallType(PrepareCall.CallType.SIP));
        return activity;
    }

    /** The first fragment of the given type anywhere in the activity, or null. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T child = find(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    static DialerFragment dialer(MainActivity activity) {
        return find(activity, DialerFragment.class);
    }

    static TextView number(MainActivity activity) {
        return dialer(activity).getView().findViewById(R.id.etPhoneNumber);
    }

    /** Presses the dialer's keypad keys (tags "0".."9"). */
    static void press(MainActivity activity, String keys) {
        View dialer = dialer(activity).getView();
        for (char c : keys.toCharArray()) {
            dialer.findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    /** Clears the number with a long press on backspace and types the keys after the "+". */
    static void type(Host host, MainActivity activity, String keys) throws Exception {
        host.runUntil("the default prefix", () -> number(activity).length() > 0);
        dialer(activity).getView().findViewById(R.id.backspace).performLongClick();
        press(activity, keys);
        host.step();
    }

    /** Opens the call type dialog from the dialer and waits until it is shown. */
    static CallTypeDialogFragment callTypes(Host host, MainActivity activity) throws Exception {
        dialer(activity).getView().findViewById(R.id.keypad_call_type).performClick();
        host.runUntil("the call type dialog", () -> find(activity, CallTypeDialogFragment.class) != null
                && find(activity, CallTypeDialogFragment.class).getView() != null);
        host.step();
        return find(activity, CallTypeDialogFragment.class);
    }

    /** Picks a call type row of the call type dialog. */
    static void chooseCallType(Host host, MainActivity activity, int row) throws Exception {
        CallTypeDialogFragment dialog = callTypes(host, activity);
        dialog.getView().findViewById(row).performClick();
        host.runUntil("the call type dialog to close", () -> find(activity, CallTypeDialogFragment.class) == null);
    }

    /** Taps the drawer entry with the given title. */
    static void drawer(Host host, MainActivity activity, String title) throws Exception {
        ListView list = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NavigationDrawer.DrawerListItem && title.equals(((NavigationDrawer.DrawerListItem) item).getTitle())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                host.step();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** Turns a check box of the settings on (drawer, Settings, tap, back). */
    static void setting(Host host, MainActivity activity, int key) throws Exception {
        drawer(host, activity, "Settings");
        host.runUntil("the settings", () -> find(activity, SettingsFragment.class) != null
                && find(activity, SettingsFragment.class).getPreferenceScreen() != null);
        CheckBoxPreference box = find(activity, SettingsFragment.class).findPreference(activity.getString(key));
        box.performClick();
        activity.onBackPressed();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment && dialer(activity).isResumed());
    }

    static void call(Host host, MainActivity activity) throws Exception {
        dialer(activity).getView().findViewById(R.id.keypad_call).performClick();
        host.step();
    }
}
