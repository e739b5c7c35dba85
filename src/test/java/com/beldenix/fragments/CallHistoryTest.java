/*
 * Checks the call-log tab (index 3). Made and missed calls are listed newest first with their type
 * icons, and tapping a row redials its number. A call without a number is anonymous and ignores
 * taps. Tapping a row's photo opens the contact editor or an insert-or-edit screen. PhoneSteps
 * drives sign-in, calls, tab changes and row access, and assertIcon compares an icon by the
 * resource it was loaded from.
 */
package com.beldenix.fragments;

import static com.beldenix.fragments.PhoneSteps.call;
import static com.beldenix.fragments.PhoneSteps.callerGivesUp;
import static com.beldenix.fragments.PhoneSteps.dialed;
import static com.beldenix.fragments.PhoneSteps.hangUp;
import static com.beldenix.fragments.PhoneSteps.ring;
import static com.beldenix.fragments.PhoneSteps.row;
import static com.beldenix.fragments.PhoneSteps.rows;
import static com.beldenix.fragments.PhoneSteps.signInForCalls;
import static com.beldenix.fragments.PhoneSteps.tab;
import static com.beldenix.fragments.PhoneSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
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
    public void callsMadeAndMissedAreListedAndTappingOneRedials() throws Exception {
        MainActivity activity = signInForCalls(host);
        // An outgoing call is hung up, then an incoming call is abandoned by its caller, so the
        // second counts as missed.
        call(host, activity, "+493012345678");
        hangUp(host, activity);
        ring(host, activity, "4930555000");
        callerGivesUp(host, activity);

        HistoryFragment history = tab(host, activity, 3);
        // The tab label confirms that index 3 is the call log.
        assertEquals("Call log", PhoneSteps.main(activity).tabs.getTabAt(3).getText().toString());
        rows(host, history.list, 2);
        // Row 0 is the newer call: the missed incoming one.
        assertEquals("4930555000", text(row(history.list, 0), R.id.phone));
        assertIcon(R.drawable.miss_in_icn, row(history.list, 0));
        assertEquals("+493012345678", text(row(history.list, 1), R.id.phone));
        assertIcon(R.drawable.out_call_icn, row(history.list, 1));

        // Tapping the older, outgoing row dials its number again.
        row(history.list, 1).performClick();
        dialed(host, activity, "+493012345678");
    }

    @Test
    public void aCallWithoutNumberIsAnonymousAndCannotBeRedialled() throws Exception {
        MainActivity activity = signInForCalls(host);
        // A null number makes the incoming call come from no number.
        ring(host, activity, null);
        callerGivesUp(host, activity);

        HistoryFragment history = tab(host, activity, 3);
        rows(host, history.list, 1);
        assertEquals("Anonymous", text(row(history.list, 0), R.id.name));
        assertNull(text(row(history.list, 0), R.id.phone));
        // Neither the row nor its photo may react: the tab stays at 3 and no activity is started.
        row(history.list, 0).performClick();
        row(history.list, 0).findViewById(R.id.photo).performClick();
        // One step lets any queued reaction run before the checks.
        host.step();
        assertEquals(3, PhoneSteps.currentTab(activity));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void photoTapEditsTheCallersContactOrAddsTheNumber() throws Exception {
        // addContact returns the contact id that the expected edit URI is built from.
        long anna = PhonebookProviders.addContact(host.app, "Anna Berg", "+1 212 555 0100");
        MainActivity activity = signInForCalls(host);
        call(host, activity, "+12125550100");
        hangUp(host, activity);
        call(host, activity, "+493012345678");
        hangUp(host, activity);

        HistoryFragment history = tab(host, activity, 3);
        rows(host, history.list, 2);
        // Row 0 is the later call, to a number with no contact, so the photo offers insert-or-edit
        // with that number as the PHONE extra.
        row(history.list, 0).findViewById(R.id.photo).performClick();
        Intent add = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("+493012345678", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Row 1 called the contact's number, so its photo opens ACTION_EDIT on that contact's URI.
        row(history.list, 1).findViewById(R.id.photo).performClick();
        Intent edit = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna), edit.getData());
    }

    static void assertIcon(int drawable, View row) {
        ImageView icon = row.findViewById(R.id.calltype);
        // getCreatedFromResId gives the resource id the drawable was created from, so icons are
        // compared by resource and not by pixels.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
