/*
 * Sends install-referrer broadcasts to the app and checks where their values end up: in the
 * account the test server registers, in the app's request log and in the stored referral info.
 * Each broadcast is delivered at once by idling the main looper. Partner referrers carry a
 * URL-encoded JSON object as utm_content. The first test sends the referrers before sign-in and
 * then asks the server directly for the new user's accounts. The second sends a sequence that
 * includes malformed input and reads the stored values back.
 */
package com.beldenix.service.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.beldenix.BeldenixApplication;
import com.beldenix.Host;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.BeldenixOperation;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BeldenixInstallReffererReceiver: the Play Store's install referrer gives the site id and the partner data of later calls. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void referrer(String referrer) {
        // The referrer string goes in the "referrer" extra, the extra the receiver reads.
        host.app.sendBroadcast(new Intent(BeldenixInstallReffererReceiver.ACTION_INSTALL_REFERRER).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String partner(String json) {
        // Uri.encode escapes the JSON's quotes, braces and commas, so the whole object stays one
        // utm_content value.
        return "utm_source=partner&utm_content=" + Uri.encode(json);
    }

    /** The server's accounts of the new user, asked through its own API. */
    private String users() {
        // The token has the form the test server's tokenEmail accepts: the fixed prefix plus the
        // account name in unpadded URL-safe Base64.
        String token = "stub-oauth." + Base64.encodeToString("new.user@example.org".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The route's arguments are the login with @ written as %40, site 24 and the token. The
        // server answers only when the token's email matches the login, and it lists each account
        // with that login under "info".
        try (InputStream in = new URL(host.server.cabapiUrl() + "service2.recoveryPasswordTrustApp/new.user%40example.org/24/" + token).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void newUserIsRegisteredUnderTheReferrersSiteWithItsPartner() throws Exception {
        // Two separate broadcasts: the first sets the site id and the second the partner fields.
        // Both must be kept.
        referrer("utm_source=siteId&utm_content=17");
        referrer(partner("{\"PAP_Ref\":\"p-9\",\"PAP_Visitor\":\"v-3\"}"));
        // Turned on before launch so that the outgoing registration call is logged and can be read
        // back below.
        BeldenixApplication.setPreferenceValue(host.app, R.string.preference_write_cabapi_logs, true);
        host.googleAccount("new.user@example.org").launch();
        // Polls the server until an account with the new login exists, that is, until the app has
        // registered the user.
        host.runUntil("the registration", () -> users().contains("new.user@example.org"));
        // The value 17 can only have come from the first referrer.
        assertTrue(users(), users().contains("\"siteident\":\"17\""));
        String registration = null;
        try (Cursor log = host.app.getContentResolver().query(BeldenixOperation.LOGS_URI, null, null, null, null)) {
            // Column 1 holds the message text. The loop keeps the last logged outgoing
            // registerUserFromTrustApp call.
            while (log.moveToNext()) {
                if (log.getString(1).startsWith(">>> registerUserFromTrustApp(")) registration = log.getString(1);
            }
        }
        // The call's arguments must carry the site id, and the partner reference and visitor side
        // by side in that order.
        assertTrue(registration, registration.contains("\"17\"") && registration.contains("\"p-9\",\"v-3\""));
    }

    @Test
    public void laterReferrersKeepEarlierValuesAndPartnerRefWinsOverJsonSiteId() throws Exception {
        referrer("utm_source=siteId&utm_content=17");
        referrer(partner("{\"siteId\":\"s-1\",\"PAP_Ref\":\"p-9\",\"PK_Campaign\":\"c-2\",\"PK_Visitor\":\"k-4\"}"));
        // Content that is not JSON: it must become the stored content while the partner fields
        // parsed earlier survive.
        referrer(partner("{not json"));
        // An empty siteId value followed by a stray parameter. The 17 stored earlier must stay.
        referrer("utm_source=siteId&utm_content=&x");
        BeldenixInstallReffererReceiver.RefferalInfo info = BeldenixOperation.getRefferal(host.app);
        // Expected 17, not the s-1 that the JSON carried.
        assertEquals("17", BeldenixOperation.getSiteId(host.app));
        assertEquals("p-9", info.getPap_reference());
        assertEquals("c-2", info.getPk_campaign());
        assertEquals("k-4", info.getPk_visitor());
        assertEquals("{not json", info.getContent());
    }
}
