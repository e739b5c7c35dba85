/*
 * Pays from the refill screen against the local test server, using PaymentSteps to enter the
 * amount, pick a method, post the server's test payment form and answer the result dialog. setUp
 * signs in the seed account and opens refill, waiting for the server's three methods, so each test
 * begins there. The tests then check the dialog title and the screen that follows, the balance and
 * the mail the server sends, or the invoice download and the share chooser it opens.
 */
package com.beldenix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.TextView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private Host host;
    private MainActivity activity;
    private PaymentSteps user;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        user = new PaymentSteps(host, activity);
        // The argument is the number of payment methods the server lists.
        user.openRefill(3);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void payingOnTheTestPageCreditsTheAccountAndGoesBackToTheMainScreen() throws Exception {
        user.pay("25", "Test card (local test payment page)");
        WebView page = user.paymentPage();
        user.pressOnPage(page, "pay");
        assertEquals("Payment successful", user.dialogTitle());
        user.ok();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        TextView balance = activity.findViewById(R.id.balance);
        // The asserted $35.00 after paying 25 means the seed account's balance starts at $10.00.
        host.runUntil("the new balance", () -> "$35.00".equals(balance.getText().toString())); // pushed by the server
        // The payment mail is the last outgoing message.
        assertTrue(host.server.outbox().get(host.server.outbox().size() - 1).matches("Mail to anna.tester@example.org: checkout \\d+ of 25.00 USD was paid.*"));
    }

    @Test
    public void cancellingOnTheTestPageShowsTheFailureAndGoesBackToTheRefillScreen() throws Exception {
        user.pay("30", "Test card in EUR (local test payment page)");
        user.pressOnPage(user.paymentPage(), "cancel");
        assertEquals("Payment failed", user.dialogTitle());
        user.ok();
        host.runUntil("the refill screen", () -> Host.screen(activity) instanceof PaymentFragment);
    }

    @Test
    public void invoiceIsDownloadedAndShared() throws Exception {
        user.pay("40", "Test invoice (PDF from the local test server)");
        WebView page = user.paymentPage();
        // The invoice text shows that the page content was loaded with loadDataWithBaseURL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("TEST INVOICE"));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The app's download request is the first row of the query.
        Cursor download = downloads.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
        String invoice = download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI));
        // Fetches the download URI directly, the way the download manager would, and checks the
        // PDF signature. ISO-8859-1 maps each byte to one character, so the binary content cannot
        // break the prefix check.
        assertTrue(new String(PaymentSteps.fetch(invoice), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));

        // Sends the broadcast the download manager gives when a download ends, and host.step lets
        // the app handle it.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        host.step();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The app starts a chooser for a result, and the chooser's EXTRA_INTENT holds the actual
        // share intent.
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        // Returning RESULT_OK from the chooser brings the app back to the main screen.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
    }
}
