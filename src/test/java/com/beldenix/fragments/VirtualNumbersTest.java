/*
 * Drives the virtual-number flows end to end against the test host. These cover listing an
 * account's numbers by state, buying numbers with term discounts and documents, the cart, the
 * virtual SIM and its phone check, and the forwarding settings. Each test signs in one of two
 * seeded accounts, then moves between screens with helpers that click, tap list rows and find
 * alerts by title. The helpers wait with host.runUntil until the expected screen, row or text
 * appears. Lists are read only after laidOut has measured them, and checks also cover effects on
 * the server such as its mail outbox.
 */
package com.beldenix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.dialog.ForwardTypeDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VirtualNumbersTest {
    /**
     * Account used by the buying tests. Its cart later shows a balance of 10.00000 USD, and a
     * 6-month purchase of 8.10 leaves $1.90.
     */
    private static final String ANNA = "anna.tester@example.org";
    /** Seed account holding an active number (+12125550140 "Office"), one waiting for a document, one in the cart and a virtual SIM not set up. */
    private static final String NORA = "nora.numbers@example.org";

    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test signs in on its own, so setUp only creates the host.
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // --- job tests

    @Test
    public void myNumbersShowsEachStateAndOpensItsScreen() throws Exception {
        signIn(NORA);
        MyNumbersFragment numbers = myNumbers();
        // Rows read "number name status". The virtual SIM row shows its IMSI instead of a number,
        // and an empty name leaves two spaces.
        assertEquals(List.of("+12125550140 Office Active", "imsi: 310150123456789  Inactive", "+4930555010160  Inactive", "+14155550150  In cart"),
                rows(numbers));
        // The flag and the row's type icon are identified by the drawable resource they were
        // created from.
        assertEquals(R.drawable.ic_country_us, shadowOf(((ImageView) row(numbers, "+12125550140").findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_action_shopping_cart, shadowOf(((ImageView) row(numbers, "+14155550150").findViewById(R.id.type)).getDrawable()).getCreatedFromResId());

        // Each state opens a different screen. Active opens settings, the SIM opens its
        // confirmation and the cart number opens the cart screen; after back, myNumbers fetches
        // the tab again.
        row(numbers, "+12125550140").performClick();
        screen(NumberSettingsFragment.class);
        back();
        row(myNumbers(), "imsi: 310150123456789").performClick();
        screen(ConfirmMyVirtualNumberFragment.class);
        back();
        row(myNumbers(), "+14155550150").performClick();
        screen(InCartNumberFragment.class);
        back();
        row(myNumbers(), "+4930555010160").performClick();
        // A number still waiting for a document opens no screen, only an alert.
        assertEquals("Settings are available for active numbers only. Please send the documents the number requires.",
                text(alert("Attention!").getView(), R.id.dlg_message));
    }

    @Test
    public void buyingANumberForSixMonthsChargesTheDiscountedSum() throws Exception {
        signIn(ANNA);
        BuyNumberFragment buy = openBuy(R.id.type_voice, "United States", "New York, NY", "+12125550141");
        // Two presses of more bring the term to 6 months. The balance wait below traces the price:
        // 8.10 is 9.00 less 10%, and 10.00 − 8.10 leaves 1.90.
        click(buy, R.id.more);
        click(buy, R.id.more);
        assertEquals("6 months", text(buy.getView(), R.id.monthes));
        assertEquals("Buy for 8.10 USD", text(buy.getView(), R.id.apply));

        click(buy, R.id.apply);
        // btn3 is the confirming button in these alerts.
        click(alert("Buy this number?"), R.id.btn3);
        BeldenixAlertDialogFragment result = alert("Result");
        assertEquals("The number has been bought", text(result.getView(), R.id.dlg_message));
        click(result, R.id.btn3);

        TextView balance = activity.findViewById(R.id.balance);
        host.runUntil("the balance less 6 months at 10% off", () -> balance.getText().toString().equals("$1.90"));
        // The bought number is the account's only row and has no name.
        assertEquals(List.of("+12125550141  Active"), rows(myNumbers()));
    }

    @Test
    public void cartNumberShowsBalanceAgainstPriceRefillsAndIsDeleted() throws Exception {
        signIn(NORA);
        row(myNumbers(), "+14155550150").performClick();
        InCartNumberFragment cart = screen(InCartNumberFragment.class);
        // The cart screen sets the balance of 20 against the 55 the number needs.
        assertEquals("20.00000 USD", text(cart.getView(), R.id.balance));
        assertEquals("55.00000 USD", text(cart.getView(), R.id.required_balance));

        // btn3 on the cart screen leads to the refill screen.
        click(cart, R.id.btn3);
        screen(PaymentFragment.class);
        back();

        row(myNumbers(), "+14155550150").performClick();
        // btn1 on the cart screen asks whether to delete the number from the cart.
        click(screen(InCartNumberFragment.class), R.id.btn1);
        click(alert("Delete this number from the cart?"), R.id.btn3);
        host.runUntil("the cart row gone", () -> !rows(numbersTab()).contains("+14155550150  In cart"));
    }

    @Test
    public void virtualSimNoticeThenPrivateNumberCheckedByCallAndReleased() throws Exception {
        signIn(NORA);
        // The fab on My numbers starts adding a number by type.
        click(myNumbers(), R.id.fab);
        click(screen(PickNumberTypeFragment.class), R.id.virtual_sim);
        assertEquals("Installation instructions were sent to nora.numbers@example.org", text(alert("Virtual SIM").getView(), R.id.dlg_message));
        // The outbox records the mail the server sent for this request.
        assertTrue(host.server.outbox().contains("Mail to nora.numbers@example.org: how to set up a private number on account 1003"));
        click(alert("Virtual SIM"), R.id.btn3);

        row(myNumbers(), "imsi: 310150123456789").performClick();
        ConfirmMyVirtualNumberFragment confirm = screen(ConfirmMyVirtualNumberFragment.class);
        View waitcall = confirm.getView().findViewById(R.id.waitcall);
        EditText phone = confirm.getView().findViewById(R.id.etPhoneNumber);
        phone.setText("+12125550103");
        // Confirming starts a call check, and waitcall shows while it runs.
        click(confirm, R.id.btn3);
        assertEquals(View.VISIBLE, waitcall.getVisibility());
        // The server cannot place the call: the check ends as failed and the number stays to be set up.
        host.runUntil("the check's end", () -> waitcall.getVisibility() == View.GONE);
        // The button still offers confirming, and the same screen stays in front.
        assertEquals("Confirm phone", text(confirm.getView(), R.id.btn3));
        assertTrue(Host.screen(activity) == confirm);

        // btn2 asks to release the SIM; after confirming, the list shrinks from four rows to
        // three.
        click(confirm, R.id.btn2);
        click(alert("imsi: 310150123456789"), R.id.btn3);
        host.runUntil("the number released", () -> rows(numbersTab()).size() == 3);
        assertFalse(rows(myNumbers()).contains("imsi: 310150123456789  Inactive"));
    }

    @Test
    public void numberSettingsAreSavedComeBackAndRemoveReleasesTheNumber() throws Exception {
        signIn(NORA);
        NumberSettingsFragment settings = openSettings();
        View v = settings.getView();
        ((EditText) v.findViewById(R.id.phone_name)).setText("Sales");
        click(settings, R.id.call_forward_opener);
        // pickForward opens the type dialog from the opener and taps the row labelled "Phone".
        pickForward(settings, R.id.first_forward_click, "Phone");
        ((EditText) v.findViewById(R.id.first_forward_number)).setText("+44 20 7946 0100");
        // A phone destination's cost hint comes from a lookup, so it is awaited. The SIP, e-mail
        // and SMS-phone hints are checked at once.
        host.runUntil("the first cost hint", () -> "United Kingdom 0.02 USD/min".equals(error(v, R.id.first_forward_number_info)));
        pickForward(settings, R.id.second_forward_click, "SIP");
        ((EditText) v.findViewById(R.id.second_forward_number)).setText("desk@sip.example.org");
        assertEquals("Free of charge", error(v, R.id.second_forward_number_info));
        ((SeekBar) v.findViewById(R.id.second_number_timeout)).setProgress(40);
        click(settings, R.id.use_voice_mail);
        click(settings, R.id.message_forward_opener);
        pickForward(settings, R.id.sms_email_click, "E-mail");
        ((EditText) v.findViewById(R.id.sms_email)).setText("office@example.org");
        assertEquals("Forwarding to e-mail is free", error(v, R.id.sms_email_info));
        pickForward(settings, R.id.sms_phone_click, "Phone");
        ((EditText) v.findViewById(R.id.sms_phone)).setText("+12125550199");
        assertEquals("Forwarding to a phone is charged per SMS", error(v, R.id.sms_phone_info));
        assertEquals("Sales", text(v, R.id.phone_name));

        // Saving goes through the toolbar's save menu action.
        settings.getToolbar().getMenu().performIdentifierAction(R.id.menu_save, 0);
        host.runUntil("the saved settings closed", () -> Host.screen(activity) instanceof MainFragment);
        // Only the active number's name changes, to "Sales".
        assertEquals(List.of("+12125550140 Sales Active", "imsi: 310150123456789  Inactive", "+4930555010160  Inactive", "+14155550150  In cart"),
                rows(myNumbers()));

        NumberSettingsFragment again = openSettings();
        View w = again.getView();
        // Waits for the stored rules to load. The first forward number comes back without its
        // spaces.
        host.runUntil("the stored rules", () -> "desk@sip.example.org".equals(text(w, R.id.second_forward_number)));
        assertEquals("Sales", text(w, R.id.phone_name));
        assertEquals("+442079460100", text(w, R.id.first_forward_number));
        assertEquals("40", text(w, R.id.second_timeout_value));
        assertTrue(((CheckBox) w.findViewById(R.id.use_voice_mail)).isChecked());
        assertEquals("office@example.org", text(w, R.id.sms_email));
        assertEquals("+12125550199", text(w, R.id.sms_phone));

        // Removing the number and confirming takes the list from four rows to three.
        click(again, R.id.remove_did);
        click(alert("+12125550140"), R.id.btn3);
        host.runUntil("the number released", () -> rows(numbersTab()).size() == 3);
        assertFalse(rows(myNumbers()).contains("+12125550140 Sales Active"));
    }

    // --- the rules and branches these jobs rest on

    @Test
    public void countryListsKeepTheFeatureAndFollowSearchAndSortAndAreasFollowSearch() throws Exception {
        signIn(ANNA);
        click(myNumbers(), R.id.fab);
        click(screen(PickNumberTypeFragment.class), R.id.type_voice);
        PickCountryFragment country = screen(PickCountryFragment.class);
        // Tab 0 sorts by name and tab 1 by dial code; for voice both tabs hold the same three
        // countries.
        assertEquals(List.of("Germany", "United Kingdom", "United States"), column(countryList(country, 0), R.id.country, 3));
        assertEquals(List.of("+1", "+44", "+49"), column(countryList(country, 1), R.id.country, 3));
        ((SearchView) country.getToolbar().getMenu().findItem(R.id.menu_search).getActionView()).setQuery("+4", false);
        assertEquals(List.of("Germany", "United Kingdom"), column(countryList(country, 0), R.id.country, 2));
        assertEquals(List.of("+44", "+49"), column(countryList(country, 1), R.id.country, 2));
        back();

        click(screen(PickNumberTypeFragment.class), R.id.type_sms);
        PickCountryFragment sms = screen(PickCountryFragment.class);
        // For SMS only one country is listed.
        assertEquals(List.of("United States"), column(countryList(sms, 0), R.id.country, 1));
        tapRow(countryList(sms, 0), "United States");
        DidAreaFragment area = screen(DidAreaFragment.class);
        // The area screen first warns that its numbers cannot receive SMS, then lists one area.
        assertEquals("Numbers in this area cannot receive SMS.", text(alert("Warning").getView(), R.id.dlg_message));
        click(alert("Warning"), R.id.btn3);
        assertEquals(List.of("New York, NY"), column(area, R.id.country, 1));
    }

    @Test
    public void areasOrNumbersThatAreNoneCloseTheirScreen() throws Exception {
        signIn(ANNA);
        click(myNumbers(), R.id.fab);
        // For fax the chosen country offers nothing. The area screen closes itself back to the
        // country list and shows a toast.
        click(screen(PickNumberTypeFragment.class), R.id.type_fax);
        PickCountryFragment country = screen(PickCountryFragment.class);
        tapRow(countryList(country, 0), "Germany");
        screen(DidAreaFragment.class);
        host.runUntil("the fax-less areas closed", () -> Host.screen(activity) instanceof PickCountryFragment);
        assertEquals("No numbers are available in this area", ShadowToast.getTextOfLatestToast());
        back();

        // The toast is reset so the second check cannot pass on the first one.
        ShadowToast.reset();
        click(screen(PickNumberTypeFragment.class), R.id.type_sms);
        tapRow(countryList(screen(PickCountryFragment.class), 0), "United States");
        click(alert("Warning"), R.id.btn3);
        tapRow(screen(DidAreaFragment.class), "New York, NY");
        // The area has no numbers, so the number list closes back to the areas with the same
        // toast.
        screen(AreaAvailableNumbersFragment.class);
        host.runUntil("the empty number list closed", () -> Host.screen(activity) instanceof DidAreaFragment);
        assertEquals("No numbers are available in this area", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void areasLeftWhileTheServersAreasAreStillSortedShowNoWarning() throws Exception {
        signIn(ANNA);
        click(myNumbers(), R.id.fab);
        click(screen(PickNumberTypeFragment.class), R.id.type_sms);
        tapRow(countryList(screen(PickCountryFragment.class), 0), "United States");
        DidAreaFragment area = screen(DidAreaFragment.class);
        CountDownLatch sorting = new CountDownLatch(1); // a long sort holds the area list's worker
        // This task blocks the screen's worker, so anything the screen queues behind it waits
        // until the latch is released.
        area.poolWorker.execute(() -> {
            try {
                sorting.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Waits until closeOnEmpty is true, which the wait label ties to the server's areas
        // arriving. The back press then comes while the blocking task still holds the worker.
        host.runUntil("the server's areas", () -> area.closeOnEmpty);
        activity.onBackPressed();
        // Releasing the latch lets the held task and anything queued behind it run. The loop polls
        // until the pool is idle and its queue is empty.
        sorting.countDown();
        while (area.poolWorker.getActiveCount() > 0 || !area.poolWorker.getQueue().isEmpty()) Thread.sleep(5);
        // the back press came first, so the screen closes before the sort's result is handed over
        activity.getSupportFragmentManager().executePendingTransactions();
        host.step();
        screen(PickCountryFragment.class);
        // No alert fragment may remain, since the screen was left before the sort finished.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            assertFalse("no warning for the areas left", f instanceof BeldenixAlertDialogFragment);
    }

    @Test
    public void numberNeedingADocumentIsBoughtWithPhotosFromCameraAndGallery() throws Exception {
        signIn(ANNA);
        // Registers a camera activity that answers ACTION_IMAGE_CAPTURE with the default category,
        // so the app finds an activity to start for a photo.
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        BuyNumberFragment buy = openBuy(R.id.type_voice, "Germany", "Berlin", "+4930555010150");
        // A number that needs a document shows the documents area, and applying without a document
        // is refused with a toast.
        assertEquals(View.VISIBLE, buy.getView().findViewById(R.id.docsArea).getVisibility());
        click(buy, R.id.apply);
        assertEquals("Attach the documents first", ShadowToast.getTextOfLatestToast());

        ShadowActivity shadow = shadowOf(activity);
        click(buy, R.id.takePhoto);
        // The capture intent carries its output URI. The test writes a JPEG to that path and
        // reports success, as a camera would.
        Intent photo = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        Uri taken = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(taken.getPath()))) {
            out.write(jpeg());
        }
        shadow.receiveResult(photo, Activity.RESULT_OK, new Intent());

        click(buy, R.id.browsePhoto);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The gallery URI is served from a registered stream of JPEG bytes.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        host.step();
        AdapterView<?> previews = buy.getView().findViewById(R.id.preview);
        assertEquals(2, previews.getAdapter().getCount());
        // Removing the second preview leaves only the camera photo.
        previews.getChildAt(1).findViewById(R.id.remove).performClick();
        assertEquals(1, previews.getAdapter().getCount());
        assertEquals(taken, previews.getAdapter().getItem(0));

        click(buy, R.id.apply);
        click(alert("Buy this number?"), R.id.btn3);
        assertEquals("The number has been bought", text(alert("Result").getView(), R.id.dlg_message));
        // With a document attached, the purchase goes through and the number shows as active.
        host.runUntil("the number listed active", () -> rows(numbersTab()).contains("+4930555010150  Active"));
    }

    /** The user attaches a gallery document whose reading fails partway: the number is not bought and the communication error shows. */
    @Test
    public void numberIsNotBoughtWhenItsDocumentFailsToReadPartway() throws Exception {
        signIn(ANNA);
        BuyNumberFragment buy = openBuy(R.id.type_voice, "Germany", "Berlin", "+4930555010150");
        ShadowActivity shadow = shadowOf(activity);
        click(buy, R.id.browsePhoto);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The photo is zero-padded to 65536 bytes before the stream throws, so the failure comes
        // only after that much has been read.
        byte[] photo = Arrays.copyOf(jpeg(), 65536);
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(picked, () -> new SequenceInputStream(new ByteArrayInputStream(photo), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("the card was removed");
            }
        }));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        host.step();

        click(buy, R.id.apply);
        click(alert("Buy this number?"), R.id.btn3);
        // The purchase fails with the communication error alert. After btn1 the number is not
        // listed as active.
        BeldenixAlertDialogFragment error = alert("Oops, an unexpected error occurred");
        assertEquals("Communication error. Retry?", text(error.getView(), R.id.dlg_message));
        click(error, R.id.btn1);
        assertFalse(rows(myNumbers()).contains("+4930555010150  Active"));
    }

    @Test
    public void numberTheBalanceDoesNotCoverGoesToTheCartAtTheTierPrice() throws Exception {
        signIn(ANNA);
        BuyNumberFragment buy = openBuy(R.id.type_voice, "United States", "San Francisco, CA", "+14155550150");
        // One press of less gives 1 month, and five presses of more give 12 months.
        click(buy, R.id.less);
        assertEquals("1 month", text(buy.getView(), R.id.monthes));
        for (int i = 0; i < 5; i++) click(buy, R.id.more);
        assertEquals("12 months", text(buy.getView(), R.id.monthes));
        // The tier line traces the price: 12 months at full price is 385.00, 15% of that is 57.75,
        // which leaves 327.25.
        assertEquals("Buy for 327.25 USD", text(buy.getView(), R.id.apply));
        ViewGroup tiers = buy.getView().findViewById(R.id.discount_terms);
        assertEquals("Discount 15% = 57.75 USD", text(tiers.getChildAt(3), R.id.terms));
        // The 12-month tier is child 3 and is marked selected; the tier before it is not.
        assertTrue(tiers.getChildAt(3).isSelected());
        assertFalse(tiers.getChildAt(2).isSelected());

        click(buy, R.id.apply);
        click(alert("Buy this number?"), R.id.btn3);
        // A balance of 10 does not cover 327.25, so confirming puts the number in the cart instead
        // of buying it.
        InCartNumberFragment cart = screen(InCartNumberFragment.class);
        assertEquals("+14155550150", text(cart.getView(), R.id.dlg_message));
        assertEquals("327.25000 USD", text(cart.getView(), R.id.required_balance));
        assertEquals("10.00000 USD", text(cart.getView(), R.id.balance));
    }

    @Test
    public void costHintFollowsTheLatestFirstDestination() throws Exception {
        signIn(NORA);
        NumberSettingsFragment settings = openSettings();
        View v = settings.getView();
        click(settings, R.id.call_forward_opener);
        pickForward(settings, R.id.first_forward_click, "Phone");
        EditText first = v.findViewById(R.id.first_forward_number);
        first.setText("+12125550177");
        host.runUntil("the New York hint", () -> "USA, New York 0.01 USD/min".equals(error(v, R.id.first_forward_number_info)));
        // A lookup still waiting must not overwrite the hint of a number typed after it (this one is known already).
        first.setText("+4915123456789");
        first.setText("+12125550177");
        // Fifty steps about 20 ms apart give a lookup still pending for the other number time to
        // answer. The hint must still belong to the last number typed.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            host.step();
        }
        assertEquals("USA, New York 0.01 USD/min", error(v, R.id.first_forward_number_info));
    }

    // --- helpers

    private void signIn(String email) throws Exception {
        // Launches the main activity with the given account and waits for the main screen.
        activity = host.googleAccount(email).launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
    }

    private MyNumbersFragment myNumbers() throws Exception {
        // numbersTab is null until the main screen shows, so the wait retries until the tab
        // exists.
        host.runUntil("the numbers tab", () -> numbersTab() != null);
        return numbersTab();
    }

    /** The numbers tab of the main screen, brought to the front; null while another screen is shown. */
    private MyNumbersFragment numbersTab() {
        if (!(Host.screen(activity) instanceof MainFragment)) return null;
        ViewPager pager = activity.findViewById(R.id.app_tabs_pager);
        // Tab 2 is the numbers tab. Selecting it on every call lets the pager give its fragment a
        // view.
        pager.setCurrentItem(2);
        // Only a MyNumbersFragment that already has a view is returned, so callers can read its
        // list.
        for (Fragment f : Host.screen(activity).getChildFragmentManager().getFragments())
            if (f instanceof MyNumbersFragment && f.getView() != null) return (MyNumbersFragment) f;
        return null;
    }

    private BuyNumberFragment openBuy(int type, String country, String area, String number) throws Exception {
        // Walks the whole purchase path in order: type, country from the by-name tab, area, then
        // number.
        click(myNumbers(), R.id.fab);
        click(screen(PickNumberTypeFragment.class), type);
        tapRow(countryList(screen(PickCountryFragment.class), 0), country);
        tapRow(screen(DidAreaFragment.class), area);
        tapRow(screen(AreaAvailableNumbersFragment.class), number);
        return screen(BuyNumberFragment.class);
    }

    private NumberSettingsFragment openSettings() throws Exception {
        row(myNumbers(), "+12125550140").performClick();
        NumberSettingsFragment settings = screen(NumberSettingsFragment.class);
        // The settings count as loaded once the name field is not empty, so this helper needs a
        // number that has a name.
        host.runUntil("the rules loaded", () -> text(settings.getView(), R.id.phone_name).length() > 0);
        return settings;
    }

    private void pickForward(NumberSettingsFragment settings, int opener, String label) throws Exception {
        click(settings, opener);
        // A one-element array lets the lambda keep the dialog it finds. Dialogs without a view or
        // being removed are skipped.
        ForwardTypeDialogFragment[] dialog = new ForwardTypeDialogFragment[1];
        host.runUntil("the forward types", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof ForwardTypeDialogFragment && f.getView() != null && !f.isRemoving()) dialog[0] = (ForwardTypeDialogFragment) f;
            return dialog[0] != null;
        });
        ViewGroup content = dialog[0].getView().findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (label.equals(text(content.getChildAt(i), R.id.type_label))) content.getChildAt(i).performClick();
        host.step();
    }

    private CountryListFragment countryList(PickCountryFragment country, int tab) throws Exception {
        // A step first lets the pager attach its child list fragments.
        host.step();
        for (Fragment f : country.getChildFragmentManager().getFragments())
            if (f instanceof CountryListFragment && (tab == 0) == "BY_NAME".equals(f.getArguments().getString("SORT_TYPE")))
                return (CountryListFragment) f;
        throw new AssertionError("no country list " + tab);
    }

    private <T extends Fragment> T screen(Class<T> type) throws Exception {
        // A screen counts only once its view exists, so callers can look up views in it right
        // away.
        host.runUntil(type.getSimpleName(), () -> type.isInstance(Host.screen(activity)) && Host.screen(activity).getView() != null);
        return type.cast(Host.screen(activity));
    }

    private void back() throws Exception {
        // Each action is followed by one host step so the app handles it before the next check.
        activity.onBackPressed();
        host.step();
    }

    private void click(Fragment fragment, int id) throws Exception {
        fragment.getView().findViewById(id).performClick();
        host.step();
    }

    private BeldenixAlertDialogFragment alert(String title) throws Exception {
        BeldenixAlertDialogFragment[] found = new BeldenixAlertDialogFragment[1];
        host.runUntil("the alert " + title, () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof BeldenixAlertDialogFragment && f.getView() != null && !f.isRemoving() && title.equals(text(f.getView(), R.id.dlg_title)))
                    found[0] = (BeldenixAlertDialogFragment) f;
            return found[0] != null;
        });
        return found[0];
    }

    private static RecyclerView laidOut(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // A tall 1080 by 4000 layout makes the RecyclerView create every row these tests expect,
        // since it creates rows only during layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private View row(Fragment fragment, String number) throws Exception {
        View[] found = new View[1];
        host.runUntil("the row " + number, () -> {
            RecyclerView list = laidOut(fragment);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Number rows match on their number field, and country or area rows on their
                // country field, so one helper serves both kinds of list.
                if (number.equals(text(row, R.id.number)) || number.equals(text(row, R.id.country))) found[0] = row;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void tapRow(Fragment fragment, String text) throws Exception {
        row(fragment, text).performClick();
        host.step();
    }

    /** "number name status" of each row of My numbers. */
    private List<String> rows(MyNumbersFragment numbers) {
        List<String> rows = new ArrayList<>();
        // A null tab gives an empty list instead of failing, so the waits that call this keep
        // retrying.
        if (numbers == null) return rows;
        RecyclerView list = laidOut(numbers);
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), R.id.number) + " " + text(list.getChildAt(i), R.id.name) + " " + text(list.getChildAt(i), R.id.status));
        return rows;
    }

    private List<String> column(Fragment fragment, int id, int size) throws Exception {
        List<String> texts = new ArrayList<>();
        // Retries until exactly size rows are laid out, clearing the list on each try so no stale
        // texts remain.
        host.runUntil(size + " rows", () -> {
            texts.clear();
            RecyclerView list = laidOut(fragment);
            for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
            return texts.size() == size;
        });
        return texts;
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // A missing id or a view that is not a TextView gives null.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static String error(View root, int id) {
        CharSequence error = ((TextInputLayout) root.findViewById(id)).getError();
        // A field with no error gives null.
        return error == null ? null : error.toString();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 32 by 32 bitmap compressed at quality 90 gives small but valid JPEG bytes.
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
