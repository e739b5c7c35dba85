/*
 * Reaches the SMS and statistics screens of a signed-in account through the drawer. The SMS tests
 * type a number and text, read the cost shown as the text field's error, send messages the server
 * answers as not sent, then check the history tab and its period check. The statistics test picks
 * a period with date pickers and reads the totals. Each step advances the app with host.runUntil
 * or host.step before reading the screen.
 */
package com.beldenix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmsAndStatisticsTest {
    private Host host;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        host = new Host();
        activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void composeShowsCostByEncodingAndSendIsRecordedUnsent() throws Exception {
        openDrawerItem(3, SmsFragment.class);
        EditText number = activity.findViewById(R.id.etPhoneNumber);
        EditText text = activity.findViewById(R.id.sms_content);
        TextInputLayout textInfo = activity.findViewById(R.id.sms_content_info);
        Button send = activity.findViewById(R.id.send);
        // Send starts disabled while both fields are empty.
        assertFalse(send.isEnabled());

        number.setText("+442079460100");
        text.setText("Hello");
        // The cost appears as the text field's error. "Hello" is one 7-bit part at 0.045; 310
        // letters need three 153-character parts, so 3 × 0.045 = 0.135; 100 lambdas need two
        // 67-character 16-bit parts, so 2 × 0.045 = 0.09.
        host.runUntil("the cost of one 7-bit part", () -> "Cost: 0.045 USD".equals(String.valueOf(textInfo.getError())));
        text.setText("a".repeat(310));
        host.runUntil("the cost of three 7-bit parts of 153", () -> "Cost: 0.135 USD".equals(String.valueOf(textInfo.getError())));
        text.setText("λ".repeat(100));
        host.runUntil("the cost of two 16-bit parts of 67", () -> "Cost: 0.09 USD".equals(String.valueOf(textInfo.getError())));

        text.setText("Hello");
        // The cost is awaited again so send works on the current text.
        host.runUntil("the cost of the new text", () -> "Cost: 0.045 USD".equals(String.valueOf(textInfo.getError())));
        send.performClick();
        // The server's answer replaces the cost in the same field and starts with "not sent".
        host.runUntil("the server's answer", () -> String.valueOf(textInfo.getError()).startsWith("not sent"));
    }

    @Test
    public void historyShowsMessagesNewestFirstAndRefusesLongPeriod() throws Exception {
        openDrawerItem(3, SmsFragment.class);
        EditText number = activity.findViewById(R.id.etPhoneNumber);
        EditText text = activity.findViewById(R.id.sms_content);
        TextInputLayout textInfo = activity.findViewById(R.id.sms_content_info);
        number.setText("+442079460100");
        for (String message : new String[] {"first", "second"}) {
            text.setText(message);
            host.runUntil("the cost of " + message, () -> String.valueOf(textInfo.getError()).startsWith("Cost:"));
            activity.findViewById(R.id.send).performClick();
            host.runUntil("the answer to " + message, () -> String.valueOf(textInfo.getError()).startsWith("not sent"));
            // Clearing the error means the wait for the next answer cannot be met by the previous
            // message's leftover text.
            textInfo.setError(null);
        }
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // historyRows lays the list out on each try, so the wait sees rows as they arrive.
        host.runUntil("two rows", () -> historyRows().getChildCount() == 2);
        View newest = historyRows().getChildAt(0);
        assertEquals("second", ((TextView) newest.findViewById(R.id.msg)).getText().toString());
        assertEquals("+442079460100", ((TextView) newest.findViewById(R.id.recipient)).getText().toString());
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.price).getVisibility());

        // A long click copies the message text to the clipboard.
        newest.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // DatePickerDialog counts months from zero, so 0 is the first month. That start makes the
        // period one the app refuses: the list empties and the period error shows.
        pickDate(R.id.from_area, 2026, 0, 1);
        host.runUntil("the refused period", () -> historyRows().getChildCount() == 0
                && activity.findViewById(R.id.perioderr).getVisibility() == View.VISIBLE);
    }

    @Test
    public void statisticsSumsTheCallsOfThePickedPeriod() throws Exception {
        openDrawerItem(4, StatisticsFragment.class);
        // Month 10 is the eleventh month, since months count from zero; the period runs from its
        // day 1 to day 30.
        pickDate(R.id.from_area, 2026, 10, 1);
        pickDate(R.id.until_area, 2026, 10, 30);
        TextView count = activity.findViewById(R.id.call_count);
        // The wait keys on the call count. Duration and cost come from the same report.
        host.runUntil("the November report", () -> "2".equals(count.getText().toString()));
        assertEquals("04:05", ((TextView) activity.findViewById(R.id.call_duration)).getText().toString());
        // The expected cost is formatted with String.format in the default locale, so it uses the
        // same decimal separator that locale gives.
        assertEquals(String.format("%.2f USD", 0.35f), ((TextView) activity.findViewById(R.id.call_costs)).getText().toString());

        // Moving the start back to month 7 gives a period the app refuses: the values block is
        // hidden and the period error shows.
        pickDate(R.id.from_area, 2026, 7, 1);
        host.runUntil("the refused period", () -> activity.findViewById(R.id.perioderr).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.datavalues).getVisibility() == View.GONE);
    }

    private void openDrawerItem(int position, Class<?> screen) throws Exception {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // performItemClick with a null view still reaches the list's item click listener; position
        // is also passed as the id.
        drawer.performItemClick(null, position, position);
        host.runUntil(screen.getSimpleName(), () -> screen.isInstance(Host.screen(activity)));
    }

    private RecyclerView historyRows() {
        RecyclerView list = ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(1).findViewById(R.id.list);
        // RecyclerView creates its rows only during layout, so the list is measured and laid out
        // at 480 by 800 before its rows are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void pickDate(int area, int year, int month, int day) throws Exception {
        activity.findViewById(area).performClick();
        host.runUntil("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate sets the chosen date, and the positive button hands it to the app's date
        // listener. The following step lets the screen react.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.step();
    }
}
