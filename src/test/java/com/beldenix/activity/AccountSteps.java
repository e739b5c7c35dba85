/*
 * Shared steps for the account tests: sign in with the seed's phone account, tap drawer entries,
 * wait for a dialog by its title, and walk from the drawer to the change password screen.
 * changePassword chains these steps. The drawer opens the settings, row finds the preference among
 * the settings list's laid-out rows, and the intent the preference starts is handed back to the
 * host so the app opens the screen itself.
 */
package com.beldenix.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.Host;
import com.beldenix.classic.R;
import com.beldenix.fragments.BeldenixSettingsFragment;
import com.beldenix.fragments.ChangePasswordFragment;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.SettingsFragment;

import org.robolectric.shadows.ShadowDialog;

/** Steps a user takes in the account jobs, shared by their tests. */
final class AccountSteps {
    private AccountSteps() {
    }

    /** Starts the app with the seed's Google account on the phone and waits for the main screen. */
    static MainActivity signedIn(Host host) throws Exception {
        MainActivity activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        return activity;
    }

    /** Taps an entry of the main screen's drawer (positions as NavigationDrawer adds them). */
    static void drawerItem(Host host, MainActivity activity, int position) throws Exception {
        ListView list = activity.findViewById(R.id.drawer_list);
        // No row view is passed, only the position as both position and id, so the list's item
        // click handling runs without building the row; the host step then lets the app act on it.
        list.performItemClick(null, position, position);
        host.step();
    }

    /** The dialog on top once it shows the given title. */
    static Dialog dialog(Host host, MainActivity activity, int title) throws Exception {
        String text = activity.getString(title);
        // Polls until the latest dialog is showing and its title view holds the resolved string;
        // after the wait the dialog is read again and returned.
        host.runUntil("the dialog " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : d.findViewById(R.id.dlg_title);
            return d != null && d.isShowing() && t != null && text.equals(t.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Drawer, Settings, "Change password": the preference's intent comes back to the app, which opens the screen. */
    static View changePassword(Host host, MainActivity activity) throws Exception {
        // Position 8 is the Settings entry, going by the order in which NavigationDrawer adds its
        // rows.
        drawerItem(host, activity, 8);
        // The wait includes the row, because row sees only rows the settings list has already laid
        // out and returns null before then.
        host.runUntil("the settings", () -> Host.screen(activity) instanceof BeldenixSettingsFragment
                && Host.screen(activity).getChildFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment
                && row(activity, activity.getString(R.string.change_password)) != null);
        row(activity, activity.getString(R.string.change_password)).performClick();
        // Robolectric records a started intent instead of delivering it, so the test passes it to
        // the host as a new intent for MainActivity to handle.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        host.newIntent(intent);
        host.runUntil("the change password screen", () -> Host.screen(activity) instanceof ChangePasswordFragment);
        return Host.screen(activity).getView();
    }

    private static View row(MainActivity activity, String title) {
        SettingsFragment settings = (SettingsFragment) Host.screen(activity).getChildFragmentManager().findFragmentById(R.id.content);
        RecyclerView list = settings.getListView();
        // Only attached children are searched, so a row scrolled off screen is not found; a null
        // list gives null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), title)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Matches the whole text exactly and does not look at visibility.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
