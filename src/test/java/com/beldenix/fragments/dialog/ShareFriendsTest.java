/*
 * Checks the share dialog opened from the drawer. It lists the installed apps that take plain-text
 * sends, puts known apps ahead of the rest, leaves some out and shows one under the app's send_sms
 * string. A tap on a row sends the share text to that app and also puts it on the clipboard.
 * installSharingApp registers a fake activity with an ACTION_SEND filter in Robolectric's package
 * manager before sign-in, so the dialog can find it. openShare waits until the dialog's list has
 * bound rows, and rows reads each row's label.
 */
package com.beldenix.fragments.dialog;

import static com.beldenix.UserOnMainScreen.signIn;
import static com.beldenix.UserOnMainScreen.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareFriendsTest {
    /**
     * A fresh Host per test, stopped in tearDown.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Installs an app whose activity takes plain-text shares. */
    private void installSharingApp(String packageName, String activityName, String label) throws Exception {
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = activityName;
        activity.nonLocalizedLabel = label;
        // The application info gets the same package name as the activity.
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents are matched only against filters that carry the default category, so
        // the filter needs it along with the action and text/plain type.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(new ComponentName(packageName, activityName), filter);
    }

    private ShareFriendsDialogFragment openShare(MainActivity activity) throws Exception {
        tapDrawer(activity, activity.getString(R.string.share));
        // Waits for a share dialog with a created view and at least one bound row, since the tests
        // read row views right away.
        host.runUntil("the share dialog", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ShareFriendsDialogFragment && f.getView() != null
                        && ((RecyclerView) f.getView().findViewById(R.id.list)).getChildCount() > 0));
        return (ShareFriendsDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ShareFriendsDialogFragment).findFirst().get();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's text comes from its textView child.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return names;
    }

    @Test
    public void pickedAppGetsTheTextWhichIsAlsoOnTheClipboard() throws Exception {
        installSharingApp("org.example.notes", "org.example.notes.ShareActivity", "Notes");
        MainActivity activity = signIn(host);
        ShareFriendsDialogFragment share = openShare(activity);
        RecyclerView list = share.getView().findViewById(R.id.list);
        // With one sharing app installed, the list holds only that app.
        assertEquals(List.of("Notes"), rows(list));

        list.getChildAt(0).performClick();
        // One step runs pending work before the started intent and the clipboard are read.
        host.step();
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The intent is explicit, aimed at the activity that was picked.
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.ShareActivity"), sent.getComponent());
        assertEquals(activity.getString(R.string.tell_friends_text), sent.getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.tell_friends_text), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The dialog is no longer added once an app is picked.
        assertFalse(share.isAdded());
    }

    /** An app whose label is styled text is listed by its text. */
    @Test
    public void appWithAStyledLabelIsListedByItsText() throws Exception {
        installSharingApp("org.example.notes", "org.example.notes.ShareActivity", "Notes");
        SpannableString label = new SpannableString("Notes");
        // A bold span over all five characters, with no span flags.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        // Replaces the label on the stored package info after install. rows reads toString, so the
        // check is on the characters shown.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo("org.example.notes").activities[0].nonLocalizedLabel = label;
        MainActivity activity = signIn(host);
        RecyclerView list = openShare(activity).getView().findViewById(R.id.list);
        assertEquals(List.of("Notes"), rows(list));
    }

    @Test
    public void knownAppsComeFirstAndExcludedOnesAreLeftOut() throws Exception {
        installSharingApp("org.example.notes", "org.example.notes.ShareActivity", "Notes");
        installSharingApp("com.android.bluetooth", "com.android.bluetooth.opp.Share", "Bluetooth");
        installSharingApp("org.example.mail", "org.example.mail.email.Compose", "Mail");
        installSharingApp("com.facebook.katana", "com.facebook.katana.Share", "Facebook");
        installSharingApp("org.example.sms", "org.example.sms.mms.Compose", "Messages");
        MainActivity activity = signIn(host);
        ShareFriendsDialogFragment share = openShare(activity);
        RecyclerView list = share.getView().findViewById(R.id.list);
        // Five apps are installed but four rows are listed. The bluetooth share is absent, the mms
        // compose entry appears under the send_sms string, and Notes comes last.
        assertEquals(List.of("Facebook", "Mail", activity.getString(R.string.send_sms), "Notes"), rows(list));

        // Row 0 is the first known app; tapping it shows the tell_friends_paste toast.
        list.getChildAt(0).performClick();
        host.step();
        assertEquals(activity.getString(R.string.tell_friends_paste), ShadowToast.getTextOfLatestToast());
    }
}
