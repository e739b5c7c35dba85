/*
 * Checks that a support call is refused until the account has paid, and is placed once it has.
 * Each test gets a fresh Host in setUp, which tearDown stops. The web helper sends HTTP requests
 * to the host's server and keeps one session cookie in a field, so the challenge login in
 * payOnTheWeb carries over to the payment requests after it. callSupport opens the support dialog
 * from the drawer and taps its Call button; the test runs it once before paying and once after.
 */
package com.beldenix.call;

import static com.beldenix.call.CallFlow.drawer;
import static com.beldenix.call.CallFlow.find;
import static com.beldenix.call.CallFlow.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.OngoingCallFragment;
import com.beldenix.fragments.dialog.BeldenixSupportFragment;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportCallTest {
    private Host host;
    /**
     * Only the name=value part of the latest Set-Cookie header; null until the server sets one,
     * and sent with every later request.
     */
    private String cookie;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Sends a GET when form is null, otherwise a POST of the url-encoded form, and returns the
     * response body decoded as UTF-8.
     */
    private String web(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Without redirects, the response read below, including its Set-Cookie header, is the
        // server's first answer and not one reached by a redirect.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading a header sends the request. Splitting on ';' drops attributes, so "sid=abc;
        // Path=/" is stored as "sid=abc".
        if (c.getHeaderField("Set-Cookie") != null) cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        // HttpURLConnection throws here for an error status, which fails the test rather than
        // returning an error body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The account holder pays 10 USD on the operator's web payment page (the server stand-in's test page). */
    private void payOnTheWeb() throws Exception {
        String api = host.server.cabapiUrl();
        // The hello reply is a JSON string: the challenge for this account name.
        String challenge = JsonParser.parseString(web(api + "service2.hello/" + URLEncoder.encode(CallFlow.ANNA, "UTF-8"), null)).getAsString();
        // The login hash is the MD5 of the password literal followed by the challenge, as
        // lowercase hex; %032x restores leading zeros that BigInteger drops, so a digest starting
        // with byte 0x0a still gives 32 characters.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(("anna-pass-1" + challenge).getBytes(StandardCharsets.UTF_8))));
        // The reply is discarded; what the later calls need is the session cookie that web keeps.
        web(api + "service2.login2/" + hash, null);
        // Only checkout_id is read from the JSON reply to the payment-URL request.
        String checkout = JsonParser.parseString(web(api + "service2.getPaymentUrlV2/1001/10/testcard//", null))
                .getAsJsonObject().get("checkout_id").getAsString();
        // Posting the checkout id with action=pay completes the payment; the page body is ignored.
        web(host.server.baseUrl() + "/testpay", "checkout_id=" + checkout + "&action=pay");
    }

    private void callSupport(MainActivity activity) throws Exception {
        drawer(host, activity, "Support");
        // Waits for the fragment's view as well as the fragment, because the button lookup below
        // needs the inflated layout.
        host.runUntil("the support dialog", () -> find(activity, BeldenixSupportFragment.class) != null
                && find(activity, BeldenixSupportFragment.class).getView() != null);
        TextView call = find(activity, BeldenixSupportFragment.class).getView().findViewById(R.id.btn3);
        // Checking the label confirms that btn3 is the Call button before it is tapped.
        assertEquals("Call", call.getText().toString());
        call.performClick();
    }

    @Test
    public void supportIsCalledOnlyOnceTheAccountHasPaid() throws Exception {
        MainActivity activity = signIn(host);
        callSupport(activity);
        // Before any payment the refusal arrives as a toast, and no call screen may open.
        host.runUntil("the refusal", () -> "Calling support is available after your first payment".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(find(activity, OngoingCallFragment.class));

        // The retry reuses the same signed-in activity, so only the payment changed between the
        // two attempts.
        payOnTheWeb();
        callSupport(activity);
        host.runUntil("the call to support", () -> Host.screen(activity) instanceof OngoingCallFragment
                && ((TextView) activity.findViewById(R.id.tvNumber)).getText().toString().equals("Beldenix support"));
        // The remote user name of Linphone's current call shows the number actually dialled,
        // beyond the label on screen.
        assertEquals("+12025550100", LinphoneCoreFactory.instance().getCore().getCurrentCall().getRemoteAddress().getUserName());
        // Hanging up and waiting for the call screen to close leaves no call in progress when
        // tearDown stops the host.
        activity.findViewById(R.id.cancel_call).performClick();
        host.runUntil("the end of the call", () -> !(Host.screen(activity) instanceof OngoingCallFragment));
    }
}
