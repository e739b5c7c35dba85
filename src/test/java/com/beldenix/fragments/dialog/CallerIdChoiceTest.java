/*
 * Drives the caller id choice through both ways in: the drawer's second row, then the keypad's sim
 * button. Each opens the caller id dialog, where a different row is picked. After each pick the
 * test waits for CallerIdDialogFragment to leave the fragment manager, then checks that the dialer
 * label and the drawer subtitle show the same choice. Between the two picks the drawer is
 * scrolled, to check that changing the caller id keeps its position.
 */
package com.beldenix.fragments.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.GetAvailableCallerIdsList;
import com.beldenix.fragments.MainFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The caller id choice from the drawer and the dialer. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdChoiceTest {
    /**
     * A fresh Host is built before each test and stopped after it.
     */
    private Host host;
    /**
     * Set once the test launches the app; find and drawerSubtitle read it, so they work only after
     * launch.
     */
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
    public void chosenCallerIdShowsInTheDialerAndTheDrawer() throws Exception {
        activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        // The dialog is later expected to hold two rows, so the test first waits until the fetched
        // caller id list is not empty.
        host.runUntil("the caller ids", () -> !GetAvailableCallerIdsList.callerIDs(host.app).isEmpty());
        TextView dialer = activity.findViewById(R.id.tvCallerId);
        assertEquals("Call without local number", dialer.getText().toString());
        assertEquals("Call without local number", drawerSubtitle());

        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Index 1 is the Caller ID item, the same row drawerSubtitle reads. performItemClick needs
        // a view, so one is built from the adapter.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        RecyclerView list = dialog();
        // Nothing is chosen yet, so the star marks the no-number option, matching the dialer label
        // checked above.
        assertEquals(List.of("* Call without local number", "+12125550101"), rows(list));
        list.getChildAt(1).performClick();
        host.runUntil("the dialog to close", () -> find(CallerIdDialogFragment.class) == null);
        assertEquals("Caller ID +12125550101", dialer.getText().toString());
        assertEquals("+12125550101", drawerSubtitle());

        // setSelection takes effect through layout, so the list is laid out again before
        // getFirstVisiblePosition is read.
        laidOut(drawer).setSelection(6); // a drawer scrolled down keeps its place when the caller id changes
        assertEquals(6, laidOut(drawer).getFirstVisiblePosition());
        activity.findViewById(R.id.keypad_sim).performClick();
        list = dialog();
        // Reopened from the keypad, the star has moved to the number picked through the drawer.
        assertEquals(List.of("Call without local number", "* +12125550101"), rows(list));
        list.getChildAt(0).performClick();
        host.runUntil("the dialog to close", () -> find(CallerIdDialogFragment.class) == null);
        assertEquals("Call without local number", dialer.getText().toString());
        assertEquals("Call without local number", drawerSubtitle());
        assertEquals(6, laidOut(drawer).getFirstVisiblePosition());
    }

    /**
     * Measures the list at exactly 600 by 300 pixels and lays it out at the origin, so row
     * positions come from real row heights. It returns the same list, which lets calls chain.
     */
    private static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 300);
        return list;
    }

    private RecyclerView dialog() throws Exception {
        // Waits for both the fragment and at least one bound row, since rows reads only child
        // views that exist.
        host.runUntil("the caller id dialog", () -> find(CallerIdDialogFragment.class) != null
                && ((RecyclerView) find(CallerIdDialogFragment.class).getView().findViewById(R.id.rvCallerIDs)).getChildCount() > 0);
        return find(CallerIdDialogFragment.class).getView().findViewById(R.id.rvCallerIDs);
    }

    /**
     * Returns the first fragment of the given type among the activity's top-level fragments, or
     * null when there is none.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The rows of the list, the chosen one marked with "* ". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The row uses the same tvCallerId id as the dialer label, but the lookup is scoped to
            // the row view.
            String number = ((TextView) row.findViewById(R.id.tvCallerId)).getText().toString();
            rows.add(row.findViewById(R.id.ivChosen).getVisibility() == View.VISIBLE ? "* " + number : number);
        }
        return rows;
    }

    /** The subtitle of the drawer's Caller ID item. */
    private String drawerSubtitle() {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Builds a new row from the adapter instead of reading the shown child, so the subtitle
        // can be read even when row 1 is scrolled away, as after setSelection(6).
        View row = drawer.getAdapter().getView(1, null, drawer);
        return ((TextView) row.findViewById(R.id.tvItemData)).getText().toString();
    }
}
