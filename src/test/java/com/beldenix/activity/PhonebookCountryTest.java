/*
 * Robolectric tests for the phonebook country setting, which decides how numbers from contacts are
 * dialed. A test stores a contact, signs in, and picks a country through Drawer, Settings and
 * "Phonebook country". It then taps the contact in the first tab and checks the number that was
 * dialed. The static helpers wait on Host.runUntil between UI steps, because each screen appears
 * only after the host has run. settings and dialog return null until their fragments exist, so the
 * helpers can poll them.
 */
package com.beldenix.activity;

import static com.beldenix.fragments.PhoneSteps.dialed;
import static com.beldenix.fragments.PhoneSteps.row;
import static com.beldenix.fragments.PhoneSteps.rows;
import static com.beldenix.fragments.PhoneSteps.signIn;
import static com.beldenix.fragments.PhoneSteps.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.Host;
import com.beldenix.adapter.CountryListAdapter;
import com.beldenix.classic.R;
import com.beldenix.fragments.ContactsFragment;
import com.beldenix.fragments.CountryListDialog;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.PhonebookProviders;
import com.beldenix.fragments.SettingsFragment;
import com.beldenix.ui.drawer.NavigationDrawer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhonebookCountryTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Runs in setUp, before addContact writes the contact that the contacts tab later lists.
        PhonebookProviders.install();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theChosenCountryCompletesNationalNumbers() throws Exception {
        // With Germany chosen, the leading 0 of the national number gives way to +49, so "030
        // 12345678" is dialed as "+493012345678".
        PhonebookProviders.addContact(host.app, "Kai Nord", "030 12345678");
        MainActivity activity = signIn(host);
        chooseCountry(host, activity, "Germany");

        tapContact(host, activity);
        dialed(host, activity, "+493012345678");
    }

    @Test
    public void theChosenCountryIsCheckedOnReopeningAndOtherNumbersAreTakenAsInternational() throws Exception {
        // This number has no leading 0, so it is not completed with the chosen country;
        // "12125550100" just gains a plus and becomes "+12125550100".
        PhonebookProviders.addContact(host.app, "Kai Nord", "12125550100");
        MainActivity activity = signIn(host);
        chooseCountry(host, activity, "Germany");
        tapContact(host, activity);
        dialed(host, activity, "+12125550100");

        ListView countries = openCountries(host, activity);
        // When the list is opened again, the checked row is the country saved by the earlier
        // choice.
        assertEquals("Germany", ((CountryListAdapter.Item) countries.getItemAtPosition(countries.getCheckedItemPosition())).getName());
    }

    /** Drawer, Settings, "Phonebook country": the list of countries. */
    static ListView openCountries(Host host, MainActivity activity) throws Exception {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The drawer items are matched by title, not by position.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof NavigationDrawer.DrawerListItem && "Settings".equals(((NavigationDrawer.DrawerListItem) item).getTitle())) {
                drawer.performItemClick(null, i, drawer.getAdapter().getItemId(i));
            }
        }
        // Both the child SettingsFragment and its preference screen must exist before titled can
        // search it.
        host.runUntil("the settings", () -> settings(activity) != null && settings(activity).getPreferenceScreen() != null);
        titled(settings(activity).getPreferenceScreen(), "Phonebook country").performClick();
        // Tapping the preference starts an intent; the test hands it to host.newIntent and then
        // waits for the country dialog.
        host.newIntent(shadowOf(host.app).getNextStartedActivity());
        host.runUntil("the countries", () -> dialog(activity) != null && dialog(activity).getView() != null
                && dialog(activity).getView().findViewById(R.id.listCountry).isShown());
        return dialog(activity).getView().findViewById(R.id.listCountry);
    }

    /** Opens the countries, searches the name and taps the country found; back to the main screen. */
    static void chooseCountry(Host host, MainActivity activity, String name) throws Exception {
        ListView countries = openCountries(host, activity);
        ((EditText) dialog(activity).getView().findViewById(R.id.searchCountry)).setText(name);
        int found = countries.getSelectedItemPosition();
        assertEquals(name, ((CountryListAdapter.Item) countries.getItemAtPosition(found)).getName());
        // The position also serves as the item id of the click.
        countries.performItemClick(null, found, found);
        host.runUntil("the countries to close", () -> dialog(activity) == null);
        // Back leaves the settings, so the caller continues from the main screen.
        activity.onBackPressed();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
    }

    static void tapContact(Host host, MainActivity activity) throws Exception {
        // Tab 0 holds the contacts; rows waits until the list shows one row, the single stored
        // contact, and tapping it dials its number.
        ContactsFragment contacts = tab(host, activity, 0);
        RecyclerView list = contacts.getView().findViewById(R.id.list);
        rows(host, list, 1);
        row(list, 0).performClick();
    }

    static SettingsFragment settings(MainActivity activity) {
        // Returns null while the activity has no screen fragment yet, so runUntil can poll it
        // without failing.
        return Host.screen(activity) == null ? null
                : (SettingsFragment) Host.screen(activity).getChildFragmentManager().findFragmentById(R.id.content);
    }

    static CountryListDialog dialog(MainActivity activity) {
        // The dialog is looked up by its simple class name as the tag; the lookup gives null once
        // the dialog has closed, which chooseCountry waits for.
        return (CountryListDialog) activity.getSupportFragmentManager().findFragmentByTag(CountryListDialog.class.getSimpleName());
    }

    /**
     * Searches depth-first: a preference's own title is checked before any group it contains, and
     * the first match wins. Returns null when nothing in the tree has that title.
     */
    static Preference titled(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (title.contentEquals(preference.getTitle())) {
                return preference;
            }
            if (preference instanceof PreferenceGroup && titled((PreferenceGroup) preference, title) != null) {
                return titled((PreferenceGroup) preference, title);
            }
        }
        return null;
    }
}
