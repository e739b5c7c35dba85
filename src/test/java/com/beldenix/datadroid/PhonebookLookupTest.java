/*
 * Checks that a number matching a phonebook contact shows the contact's name on the call screen
 * and in the call history, and when the shown number is formatted. setUp installs
 * PhonebookProviders before the tests add contacts. Each test then signs in, places or receives
 * calls through PhoneSteps and reads the history rows. shown reads a TextView's text by id.
 */
package com.beldenix.datadroid;

import static com.beldenix.fragments.PhoneSteps.call;
import static com.beldenix.fragments.PhoneSteps.callerGivesUp;
import static com.beldenix.fragments.PhoneSteps.hangUp;
import static com.beldenix.fragments.PhoneSteps.ring;
import static com.beldenix.fragments.PhoneSteps.row;
import static com.beldenix.fragments.PhoneSteps.rows;
import static com.beldenix.fragments.PhoneSteps.signInForCalls;
import static com.beldenix.fragments.PhoneSteps.historyList;
import static com.beldenix.fragments.PhoneSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.PhonebookProviders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhonebookLookupTest {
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
    public void aContactsNumberIsNamedDuringAndAfterTheCall() throws Exception {
        // The contact is stored with spaces but called in compact form, so the lookup has to match
        // across formatting.
        PhonebookProviders.addContact(host.app, "Anna Berg", "+1 212 555 0100");
        MainActivity activity = signInForCalls(host);
        call(host, activity, "+12125550100");
        host.runUntil("the caller's name", () -> "Anna Berg".equals(shown(activity, R.id.tvCallerName)));
        // The call screen shows the number formatted, while the history row below keeps the
        // dialled string "+12125550100".
        assertEquals("+1 212-555-0100", shown(activity, R.id.tvNumber));
        hangUp(host, activity);

        RecyclerView history = historyList(host, activity);
        rows(host, history, 1);
        assertEquals("Anna Berg", text(row(history, 0), R.id.name));
        assertEquals("+12125550100", text(row(history, 0), R.id.phone));
    }

    @Test
    public void onlyAnInternationalNumberIsFormattedAndAnUnknownOneStaysUnnamed() throws Exception {
        PhonebookProviders.addContact(host.app, "Anna Berg", "+1 212 555 0100");
        MainActivity activity = signInForCalls(host);
        // An incoming "12125550100" without a plus still finds the contact, but tvNumber keeps it
        // unformatted.
        ring(host, activity, "12125550100");
        host.runUntil("the caller's name", () -> "Anna Berg".equals(shown(activity, R.id.tvCallerName)));
        assertEquals("12125550100", shown(activity, R.id.tvNumber));
        callerGivesUp(host, activity);

        // "+493012345678" has no contact: it is shown as "+49 30 12345678" with an empty name.
        call(host, activity, "+493012345678");
        host.runUntil("the formatted number", () -> "+49 30 12345678".equals(shown(activity, R.id.tvNumber)));
        assertEquals("", shown(activity, R.id.tvCallerName));
        hangUp(host, activity);

        RecyclerView history = historyList(host, activity);
        // Newest first: row 0 is the unnamed call to Germany and row 1 the earlier named incoming
        // call.
        rows(host, history, 2);
        assertNull(text(row(history, 0), R.id.name));
        assertEquals("Anna Berg", text(row(history, 1), R.id.name));
    }

    static String shown(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null while no view with that id is on screen, so runUntil predicates can poll
        // before the call screen exists.
        return view == null ? null : view.getText().toString();
    }
}
