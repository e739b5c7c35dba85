package com.beldenix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.MainFragment;
import com.beldenix.ui.drawer.NavigationDrawer;

/** A user's steps on the main screen, for the settings, support, help, share, policy and debug tests. */
public final class UserOnMainScreen {
    private UserOnMainScreen() {
    }

    /** Signs in with the seed account from the launcher and waits for the main screen. */
    public static MainActivity signIn(Host host) throws Exception {
        MainActivity activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        return activity;
    }

    /** Taps the drawer row with this title. */
    public static void tapDrawer(MainActivity activity, String title) {
        ListView list = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NavigationDrawer.DrawerListItem item = (NavigationDrawer.DrawerListItem) list.getAdapter().getItem(i);
            if (item != null && title.equals(item.getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** Taps the drawer's footer, the one with the app version. */
    public static void tapDrawerFooter(MainActivity activity) {
        ((View) activity.findViewById(R.id.app_version).getParent()).performClick();
    }

    /** The shown view (under root) whose text is this, or null. */
    private static TextView findText(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the list to the row showing this text and taps the row. */
    public static void tapRow(Host host, RecyclerView list, CharSequence text) throws Exception {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            host.step();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (findText(list.getChildAt(i), text) != null) {
                    list.getChildAt(i).performClick();
                    host.step();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + text);
    }
}
