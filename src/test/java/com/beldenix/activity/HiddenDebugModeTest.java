/*
 * Checks the hidden debug mode. Five taps on the balance open a code dialog, and the right
 * time-based code adds a debug category to settings and makes a single balance tap start
 * DebugActivity. currentCode computes the expected code from the app's own key, unlock types a
 * code in, and openDebugScreen goes back to the main screen, taps the balance and builds
 * DebugActivity from the recorded intent. Later tests use that screen to copy a row, build the
 * mail intent and view or clear request logs in LogCatViewer.
 */
package com.beldenix.activity;

import static com.beldenix.UserOnMainScreen.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldenix.Host;
import com.beldenix.UserOnMainScreen;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.GetSipInfo;
import com.beldenix.fragments.BeldenixSettingsFragment;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.SettingsFragment;
import com.beldenix.fragments.StatisticsFragment;
import com.beldenix.fragments.dialog.DebugActivationDialog;
import com.beldenix.util.TOTPAuth;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HiddenDebugModeTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The current time-based code (RFC 6238: HMAC-SHA1, 30 s steps, six digits) for the app's own key. */
    public static String currentCode() throws Exception {
        // The key is a private static field of TOTPAuth read by reflection; get(null) works only
        // because the field is static.
        Field field = TOTPAuth.class.getDeclaredField("decodedKey");
        field.setAccessible(true);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((byte[]) field.get(null), "HmacSHA1"));
        // The counter is the number of whole 30-second steps since the epoch, for example 95000 ms
        // gives 3, written as eight bytes in ByteBuffer's default big-endian order.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low four bits of the last hash byte give an offset from 0 to 15; an HMAC-SHA1 result
        // is 20 bytes, so the four bytes read from there always fit.
        int offset = hash[hash.length - 1] & 0xF;
        // Clearing the sign bit keeps the value non-negative, so the remainder is 0 to 999999, and
        // %06d pads it, for example 4321 becomes 004321.
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
        return String.format("%06d", binary % 1000000);
    }

    /** Five quick taps on the balance and the code typed into the dialog that comes up. */
    public static void unlock(Host host, MainActivity activity, String code) throws Exception {
        TextView balance = activity.findViewById(R.id.balance);
        // The five clicks run back to back with no host step between them, which is what makes
        // them quick taps.
        for (int i = 0; i < 5; i++) {
            balance.performClick();
        }
        host.runUntil("the code dialog", () -> dialog(activity) != null && dialog(activity).getView() != null);
        DebugActivationDialog dialog = dialog(activity);
        View content = dialog.getView().findViewById(R.id.dlg_content);
        // The code field is looked up as the first child of the dialog's content view; btn3 then
        // submits the code.
        EditText field = (EditText) ((android.view.ViewGroup) content).getChildAt(0);
        field.setText(code);
        dialog.getView().findViewById(R.id.btn3).performClick();
        host.runUntil("the code dialog closed", () -> dialog(activity) == null);
    }

    static DebugActivationDialog dialog(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DebugActivationDialog) {
                return (DebugActivationDialog) f;
            }
        }
        return null;
    }

    public static SettingsFragment settings(MainActivity activity) {
        Fragment screen = Host.screen(activity);
        // Null while any other screen shows; the settings list is the child fragment held in
        // R.id.content.
        return screen instanceof BeldenixSettingsFragment
                ? (SettingsFragment) screen.getChildFragmentManager().findFragmentById(R.id.content) : null;
    }

    /** The position of the debug screen's row with this label, or -1. */
    public static int row(ListView rows, String label) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no convert view, so rows that are not
            // on screen are checked too; the label is read from text1.
            if (label.equals(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(android.R.id.text1)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    static DebugActivity openDebugScreen(Host host, MainActivity activity) throws Exception {
        // The balance is on the main screen, so the settings are left first; after unlocking, one
        // tap on the balance starts DebugActivity.
        activity.onBackPressed();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        ((TextView) activity.findViewById(R.id.balance)).performClick();
        // Robolectric only records the start, so the test checks the target class and builds the
        // activity itself from that intent.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
    }

    @Test
    public void rightCodeOpensSettingsWithDebugAndTheBalanceThenOpensTheDebugScreen() throws Exception {
        MainActivity activity = signIn(host);
        unlock(host, activity, currentCode());
        assertEquals(activity.getString(R.string.hidden_debug_activated), ShadowToast.getTextOfLatestToast());
        host.runUntil("the settings with the debug category", () -> settings(activity) != null
                && settings(activity).findPreference(activity.getString(R.string.preference_debug_category)) != null);

        DebugActivity debug = openDebugScreen(host, activity);
        ListView rows = debug.findViewById(R.id.listView1);
        assertTrue(row(rows, "Device UUID") >= 0);
        assertTrue(row(rows, activity.getString(R.string.account_info)) >= 0);
        assertFalse(debug.isFinishing());
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        MainActivity activity = signIn(host);
        String right = currentCode();
        // Picks a code that surely differs from the current one: 000000, or 000001 when the
        // current code is 000000.
        unlock(host, activity, right.equals("000000") ? "000001" : "000000");
        assertEquals(activity.getString(R.string.hidden_debug_wrong_code), ShadowToast.getTextOfLatestToast());
        // Twenty host steps give the app time to open settings; it must not do so, and a balance
        // tap must start nothing.
        for (int i = 0; i < 20; i++) {
            host.step();
        }
        assertNull(settings(activity));
        ((TextView) activity.findViewById(R.id.balance)).performClick();
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    /** The options menu item with this title, as the activity builds its menu. */
    static MenuItem menuItem(Activity activity, String title) {
        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, so the items and
        // their intents are those the activity sets; no menu is shown.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void debugScreenCopiesARowAndSendsAllRowsByMail() throws Exception {
        MainActivity activity = signIn(host);
        // Waits until the SIP account is stored before unlocking, so it exists when the debug
        // screen is built.
        host.runUntil("the SIP account", () -> GetSipInfo.hasSipAccount(host.app));
        unlock(host, activity, currentCode());
        host.runUntil("the settings", () -> settings(activity) != null);
        DebugActivity debug = openDebugScreen(host, activity);
        ListView rows = debug.findViewById(R.id.listView1);
        // Labels must match exactly, including the trailing space of "Network info ".
        for (String label : new String[]{"Device UUID", "Симкарты", "Активная симка", "Sip acc", "GSM module", "Network info ", "Push channels", "Demo date"}) {
            assertTrue(label, row(rows, label) >= 0);
        }
        int position = row(rows, "Device UUID");
        View uuidRow = rows.getAdapter().getView(position, null, rows);
        // Clicking a row copies its text2 value, here the UUID, to the clipboard and shows a
        // toast.
        rows.performItemClick(uuidRow, position, position);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        String uuid = ((TextView) uuidRow.findViewById(android.R.id.text2)).getText().toString();
        assertEquals(uuid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Device UUID copied to clipboard", ShadowToast.getTextOfLatestToast());

        // The mail item's intent is read without clicking it: ACTION_SEND to the first address of
        // debug_email, with the rows in the body, checked here by labels and the copied UUID.
        Intent mail = menuItem(debug, debug.getString(R.string.send_as_email)).getIntent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(debug.getResources().getStringArray(R.array.debug_email)[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Device UUID") && body.contains(uuid) && body.contains("Push channels"));
        assertEquals(LogCatViewer.class.getName(), menuItem(debug, debug.getString(R.string.logcat_details)).getIntent().getComponent().getClassName());
    }

    @Test
    public void requestLogsAreWrittenWhenAskedShownAndCleared() throws Exception {
        MainActivity activity = signIn(host);
        unlock(host, activity, currentCode());
        host.runUntil("the settings", () -> settings(activity) != null && settings(activity).getListView().getChildCount() > 0);
        // Turns on request logging in settings; tapRow scrolls the list first because the row may
        // be off screen.
        UserOnMainScreen.tapRow(host, settings(activity).getListView(), activity.getString(R.string.pref_title_write_cabapi_logs));
        activity.onBackPressed();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        // The statistics screen is opened so that a getCallHistory request is logged; the viewer
        // must later show both the request line (>>>) and the reply (<<<).
        UserOnMainScreen.tapDrawer(activity, activity.getString(R.string.statistics));
        host.runUntil("the statistics", () -> Host.screen(activity) instanceof StatisticsFragment
                && activity.findViewById(R.id.datavalues).getVisibility() == View.VISIBLE);
        DebugActivity debug = openDebugScreen(host, activity);

        Intent logs = menuItem(debug, debug.getString(R.string.logcat_details)).getIntent();
        LogCatViewer viewer = Robolectric.buildActivity(LogCatViewer.class, logs).setup().get();
        host.runUntil("the logged requests", () -> viewer.textView.getText().toString().contains(">>> getCallHistory("));
        String text = viewer.textView.getText().toString();
        assertTrue(text, text.contains("<<< getCallHistory("));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Opening the viewer also puts the whole log text on the clipboard.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((RoboMenuItem) menuItem(viewer, viewer.getString(R.string.cabapi_logs_clear))).click();
        // Clicking the clear item through RoboMenuItem empties the log, after which the text
        // starts with the app name.
        host.runUntil("the cleared log", () -> !viewer.textView.getText().toString().contains("getCallHistory("));
        assertTrue(viewer.textView.getText().toString().startsWith(viewer.getString(R.string.app_name)));
    }
}
