/*
 * Checks the contacts tab (index 0). Only contacts with phone numbers are listed, sorted by name
 * and filtered by the toolbar search. A photo tap opens the contact editor. A row tap dials at
 * once when the contact has one distinct number or a super-primary one; otherwise it opens a
 * DialNumberDialog chooser. search types the query into the toolbar SearchView; dialog, chooser
 * and shown find that chooser and read its numbers; find searches a view tree for a type.
 */
package com.beldenix.fragments;

import static com.beldenix.fragments.PhoneSteps.dialed;
import static com.beldenix.fragments.PhoneSteps.row;
import static com.beldenix.fragments.PhoneSteps.rows;
import static com.beldenix.fragments.PhoneSteps.signIn;
import static com.beldenix.fragments.PhoneSteps.tab;
import static com.beldenix.fragments.PhoneSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.dialog.DialNumberDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        PhonebookProviders.install();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void contactsAreListedSearchedAndTappedToDialOrChoose() throws Exception {
        // Contacts are added out of name order to show the sorting, and "Mail Only" has no number.
        long zed = PhonebookProviders.addContact(host.app, "Zed Zulu", "+49 30 1234567");
        PhonebookProviders.addContact(host.app, "Anna Berg", "+1 212 555 0100", "+1 212 555 0199");
        PhonebookProviders.addContact(host.app, "Mail Only");
        MainActivity activity = signIn(host);

        ContactsFragment contacts = tab(host, activity, 0);
        // Two rows: the contact without a number is left out.
        rows(host, contacts.list, 2);
        assertEquals("Anna Berg", text(row(contacts.list, 0), R.id.name));
        assertEquals("Zed Zulu", text(row(contacts.list, 1), R.id.name));

        // "zu" keeps only "Zed Zulu", whose "Zulu" starts with a capital Z, so the filter ignores
        // case.
        search(host, activity, "zu");
        rows(host, contacts.list, 1);
        assertEquals("Zed Zulu", text(row(contacts.list, 0), R.id.name));

        row(contacts.list, 0).findViewById(R.id.photo).performClick();
        Intent editor = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, zed), editor.getData());

        // With a single number the tap dials at once, with the spaces removed: "+49 30 1234567"
        // becomes "+49301234567".
        row(contacts.list, 0).performClick();
        dialed(host, activity, "+49301234567");

        // Dialling left the tab, so the test returns to it before searching again.
        tab(host, activity, 0);
        search(host, activity, "anna");
        rows(host, contacts.list, 1);
        row(contacts.list, 0).performClick();
        // Anna has two different numbers, so the tap opens the chooser instead of dialling.
        ListView numbers = chooser(host, activity);
        assertEquals(List.of("+12125550100", "+12125550199"), shown(numbers));
        // Position 1 picks the second number, which is the one dialled.
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        dialed(host, activity, "+12125550199");
    }

    @Test
    public void numbersAreOfferedOnceAndASuperPrimaryOneAlone() throws Exception {
        // The same number written two ways counts as one, so no chooser opens.
        PhonebookProviders.addContact(host.app, "Bo Twice", "+1 (212) 555-0101", "+12125550101");
        long cy = PhonebookProviders.addContact(host.app, "Cy Primary", "+1 212 555 0102", "+1 212 555 0103");
        // Marking "+1 212 555 0103" super-primary makes it Cy's default, although Cy has two
        // numbers.
        PhonebookProviders.makeSuperPrimary(host.app, cy, "+1 212 555 0103");
        MainActivity activity = signIn(host);
        ContactsFragment contacts = tab(host, activity, 0);
        // By name, Bo Twice is row 0 and Cy Primary row 1.
        rows(host, contacts.list, 2);

        // the same number written two ways dials at once
        row(contacts.list, 0).performClick();
        dialed(host, activity, "+12125550101");
        assertNull(dialog(activity));

        // the default number of a contact with several dials at once
        tab(host, activity, 0);
        row(contacts.list, 1).performClick();
        dialed(host, activity, "+12125550103");
        assertNull(dialog(activity));
    }

    @Test
    public void aBlankSearchListsEveryContactAgain() throws Exception {
        PhonebookProviders.addContact(host.app, "Anna Berg", "+1 212 555 0100");
        PhonebookProviders.addContact(host.app, "Zed Zulu", "+49 30 1234567");
        MainActivity activity = signIn(host);
        ContactsFragment contacts = tab(host, activity, 0);
        rows(host, contacts.list, 2);

        // A query that matches nobody empties the list; a whitespace-only query counts as blank
        // and brings every contact back.
        search(host, activity, "nobody");
        rows(host, contacts.list, 0);
        search(host, activity, "   ");
        rows(host, contacts.list, 2);
    }

    /** Opens the search of the toolbar menu and types the query. */
    static void search(Host host, MainActivity activity, String query) throws Exception {
        MenuItem item = PhoneSteps.main(activity).toolbar.getMenu().findItem(R.id.menu_search);
        // The item is expanded before its SearchView is used. setQuery with submit false only
        // changes the text, and the step lets the filter run.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        host.step();
    }

    /**
     * Returns the first DialNumberDialog among the activity's fragments, or null.
     */
    static DialNumberDialog dialog(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialNumberDialog) {
                return (DialNumberDialog) fragment;
            }
        }
        return null;
    }

    static ListView chooser(Host host, MainActivity activity) throws Exception {
        // Waits for the fragment's Dialog too, because the list lives in that dialog's window.
        host.runUntil("the number chooser", () -> dialog(activity) != null && dialog(activity).getDialog() != null);
        ListView list = find(dialog(activity).getDialog().getWindow().getDecorView(), ListView.class);
        // Measuring at 480 wide and at most 800 high, then laying out, makes the ListView create
        // its row views; without this getChildCount stays zero for shown and performItemClick.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    static List<String> shown(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the phone text of each row that layout created.
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.phone)).getText().toString());
        }
        return shown;
    }

    /**
     * Depth-first and pre-order: returns the view itself when it matches, otherwise the first
     * match among its children in order, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
