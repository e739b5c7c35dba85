/*
 * Enqueues three billing operations through the main activity's request handler and checks that
 * each one ends in the custom-error callback carrying NoGoogleWalletException. After that the main
 * screen must stay in front with no dialog open. A listener added to the handler gathers the
 * exceptions, and the test waits until three have arrived.
 */
package com.beldenix.datadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.datadroid.operation.GoogleWalletOperation;
import com.beldenix.fragments.MainFragment;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void billingOperationsEndInTheirNoGoogleWalletPath() throws Exception {
        MainActivity activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        // Filled by the listener and polled by runUntil; a size of three means every operation has
        // ended.
        List<Exception> ended = new ArrayList<>();
        BeldenixRequestHandler handler = activity.getRequestHandler();
        // The listener is added before any request is queued, so no result can arrive unseen.
        handler.addRequestListner(new RequestManager.RequestListener() {
            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                // getRequestException takes the exception out of the result bundle.
                ended.add(BeldenixRequestHandler.getRequestException(resultData));
            }

            // The other outcomes add nothing to the list, so a request ending that way keeps the
            // count below three and the wait is never met.
            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
            }

            @Override
            public void onRequestDataError(Request request) {
            }

            @Override
            public void onCancelRequest(Request request) {
            }

            @Override
            public void onNewRequest(Request request) {
            }
        });
        // The three operations are the SKU list, a payment intent for the "credit_5" product and
        // the pending-payment check.
        handler.enqueuRequest(BeldenixRequestFactory.getGoogleWalletSKUs());
        handler.enqueuRequest(BeldenixRequestFactory.getGooglePaymentIntent("credit_5"));
        handler.enqueuRequest(BeldenixRequestFactory.checkGoogleWalletPendingPayments());
        host.runUntil("the three billing operations", () -> ended.size() == 3);
        for (Exception e : ended) {
            // String.valueOf(e) as the message names any unexpected exception, or prints null.
            assertTrue(String.valueOf(e), e instanceof GoogleWalletOperation.NoGoogleWalletException);
        }
        // Stepping the host further lets any delayed reaction to the errors run before the screen
        // is checked.
        for (int i = 0; i < 25; i++) {
            host.step();
        }
        assertEquals(MainFragment.class, Host.screen(activity).getClass());
        // None of the errors may leave a DialogFragment behind.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof androidx.fragment.app.DialogFragment));
    }
}
