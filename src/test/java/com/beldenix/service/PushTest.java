/*
 * Covers how pushed messages change the app. The cases are a payment and an operator message
 * arriving through either Firebase or Pusher, the acceptance rules for a push (target user, queue
 * id, repeats, device of a SIP account), a large balance, and a token refresh. Setup waits until
 * the main screen shows its own balance of $10.00 and no update, user-data or balance request
 * still runs, so later balance changes come from pushes. Messages arrive either from the Host's
 * server, through its real delivery paths, or from push, which builds a RemoteMessage and hands it
 * straight to the listener service. The server helper signs in over the server's HTTP API to read
 * state there, such as a checkout id or the push channels.
 */
package com.beldenix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import com.beldenix.Host;
import com.beldenix.UserOnMainScreen;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetBalance;
import com.beldenix.datadroid.operation.GetSipInfo;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.datadroid.operation.IncomingPushMessage;
import com.beldenix.datadroid.operation.RegisterGCM;
import com.beldenix.datadroid.operation.UpdateInfoV3;
import com.beldenix.fragments.MainFragment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

/**
 * Push messages, which the server sends through Firebase (BeldenixGcmListenerService) and Pusher (PusherConnection) to
 * IncomingPushMessage, and the push token (BeldenixIDListenerService → RegisterGCM).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Host host;
    private MainActivity activity;
    private TextView balance;
    private BeldenixRequestManager requests;

    @Before
    public void setUp() throws Exception {
        WorkerService.getCallState().sipRegisered = false; // a new process: no SIP registration yet
        host = new Host().googleAccount("anna.tester@example.org").network(true);
        activity = host.launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        balance = activity.findViewById(R.id.balance);
        // The request manager comes from the app's RoboGuice injector, so the tests can see which
        // operations are still running.
        requests = RoboGuice.getInjector(host.app).getInstance(BeldenixRequestManager.class);
        // the main screen's own update (user data and balance) done, so that nothing polls the balance meanwhile
        host.runUntil("the balance", () -> balance.getText().toString().equals("$10.00")
                && !requests.hasAnyRunningRequestOfType(UpdateInfoV3.OPCODE, GetUserData.OPCODE, GetBalance.OPCODE));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Hands a message straight to the push listener service, for the rules on messages the server stand-in doesn't send
     * (another user's, one without a queue id, a repeat, another device's SIP account), and runs until it is handled.
     */
    private void push(String... keyValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        // Arguments are key, value pairs; an odd count throws an ArrayIndexOutOfBoundsException at
        // keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // A new service instance is built and created for every push, and onMessageReceived is
        // called on it directly.
        BeldenixGcmListenerService service = Robolectric.buildService(BeldenixGcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        // The step comes before the wait because, until the request has started, no request of
        // that type runs and the wait would end at once.
        host.step();
        host.runUntil("the push handled", () -> !requests.hasAnyRunningRequestOfType(IncomingPushMessage.OPCODE));
    }

    /**
     * Builds the server's balance reply with code 0; for example, balanceOf(11) puts full 11.0
     * into the JSON, which the screen shows as $11.00.
     */
    private static String balanceOf(double full) {
        return "{\"code\":0,\"balance\":{\"full\":" + full + ",\"credit_limit\":0,\"debit\":0,\"latest_change\":0}}";
    }

    @Test
    public void paymentAndOperatorMessageArriveThroughFirebase() throws Exception {
        // With Pusher shut down, Firebase is the only path left; the registered token is awaited
        // so the server has a token to send to.
        host.server.pusher.shutdown();
        host.runUntil("the Firebase token registered", () -> RegisterGCM.registeredtGcmId(host.app) != null);
        paymentAndOperatorMessageArrive();
    }

    @Test
    public void paymentAndOperatorMessageArriveThroughPusher() throws Exception {
        // A sender that does nothing drops every Firebase message, so only the Pusher subscription
        // can deliver.
        host.server.fcm = (token, data) -> { }; // Firebase delivers nothing
        host.runUntil("the Pusher channel", () -> host.server.pusher.subscriptions() == 1);
        paymentAndOperatorMessageArrive();
    }

    /** A payment on the server's test page shows on the main screen; the operator's message is an SMS and a notification. */
    private void paymentAndOperatorMessageArrive() throws Exception {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        // A payment URL is requested for user 1001 with 25 and testcard, and its checkout_id is
        // paid on the server's testpay page; the balance then goes from $10.00 to $35.00.
        String checkout = JsonParser.parseString(server("service2.getPaymentUrlV2/1001/25/testcard//")).getAsJsonObject().get("checkout_id").getAsString();
        get(host.server.baseUrl() + "/testpay?checkout_id=" + checkout + "&action=pay", null);
        host.runUntil("the new balance", () -> balance.getText().toString().equals("$35.00"));

        host.server.message("anna.tester@example.org", "Your number is active");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once notification 5 is posted, the operator's text is expected to be a row in the inbox.
        host.runUntil("the notification", () -> shadowOf(notifications).getNotification(5) != null);
        try (Cursor inbox = activity.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null)) {
            // The inbox query filters on type 1, so one row here means the message was stored as a
            // received SMS.
            assertEquals(1, inbox.getCount());
            inbox.moveToFirst();
            assertEquals("Beldenix", inbox.getString(inbox.getColumnIndex("address")));
            assertEquals("Your number is active", inbox.getString(inbox.getColumnIndex("body")));
        }
    }

    /** The operator sends two messages; the notification counts both as unread. */
    @Test
    public void notificationCountsTheOperatorsUnreadMessages() throws Exception {
        // Only the Firebase token is awaited here, with Pusher left running; both messages use the
        // same notification id 5.
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        host.runUntil("the Firebase token registered", () -> RegisterGCM.registeredtGcmId(host.app) != null);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        host.server.message("anna.tester@example.org", "Your number is active");
        host.runUntil("the notification", () -> shadowOf(notifications).getNotification(5) != null);
        host.server.message("anna.tester@example.org", "Your number renews tomorrow");
        host.runUntil("the second notification", () -> "Your number renews tomorrow".equals(
                String.valueOf(shadowOf(shadowOf(notifications).getNotification(5)).getContentText())));
        // The text check waits until the second message has replaced the first, and only then is
        // number read as 2.
        assertEquals(2, shadowOf(notifications).getNotification(5).number);
    }

    @Test
    public void pushIsTakenOnlyForItsUserWithAQueueIdAndOncePerQueueId() throws Exception {
        // This queue id is shared by the accepted push and its repeat; every other push gets its
        // own random id.
        String queueId = UUID.randomUUID().toString();
        // The first push targets user 1002 and the second has no push_queue_id; the third, for
        // user 1001 with a queue id, sets $11.00.
        push("targetUserID", "1002", "push_queue_id", UUID.randomUUID().toString(), "getBalance", balanceOf(20));
        push("targetUserID", "1001", "getBalance", balanceOf(21));
        push("targetUserID", "1001", "push_queue_id", queueId, "getBalance", balanceOf(11));
        host.runUntil("the pushed balance", () -> balance.getText().toString().equals("$11.00"));
        // A repeat of the queue id with a different balance must be ignored; push has already
        // waited for its request, so one step is enough before the check.
        push("targetUserID", "1001", "push_queue_id", queueId, "getBalance", balanceOf(30));
        host.step();
        assertEquals("$11.00", balance.getText().toString());
    }

    /** A pushed balance of $30000 shows in full on the main screen, also after the user comes back from settings. */
    @Test
    public void largeBalanceShowsInFull() throws Exception {
        // 30000 goes out as 30000.0, and the wait is for any change from $10.00, so a shortened or
        // reformatted value fails the assert instead of timing out.
        push("targetUserID", "1001", "push_queue_id", UUID.randomUUID().toString(), "getBalance", balanceOf(30000));
        host.runUntil("the pushed balance", () -> !balance.getText().toString().equals("$10.00"));
        assertEquals("$30000.00", balance.getText().toString());
        // Settings and back resume the main screen; the balance view is then looked up again, in
        // case the screen built a new one.
        UserOnMainScreen.tapDrawer(activity, activity.getString(R.string.settings));
        host.runUntil("the settings screen", () -> !(Host.screen(activity) instanceof MainFragment));
        activity.onBackPressed();
        host.runUntil("the main screen again", () -> Host.screen(activity) instanceof MainFragment && Host.screen(activity).isResumed());
        assertEquals("$30000.00", ((TextView) activity.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void pushedSipAccountIsTakenOnlyForThisDevice() throws Exception {
        // The sign-in SIP account and the registration are awaited and the current core is kept,
        // so a new SIP profile shows as a different core instance.
        host.runUntil("the SIP account", () -> GetSipInfo.getSipUserPassword(host.app) != null);
        String device = BeldenixOperation.getBeldenixDeviceUUID(host.app);
        host.runUntil("the SIP registration", () -> WorkerService.getCallState().sipRegisered);
        LinphoneCore before = LinphoneCoreFactory.instance().getCore();
        // The pushed account names this device's uid_device, so its secret must be stored and a
        // new core started.
        push("targetUserID", "1001", "push_queue_id", UUID.randomUUID().toString(), "getSipInfo", sipAccount("secret-2", device));
        host.runUntil("the pushed SIP account in a new SIP profile", () -> "secret-2".equals(GetSipInfo.getSipUserPassword(host.app))
                && LinphoneCoreFactory.instance().getCore() != before);
        // The same push with another device's uid leaves secret-2 stored; the assert can follow
        // directly because push has already waited for the request.
        push("targetUserID", "1001", "push_queue_id", UUID.randomUUID().toString(), "getSipInfo", sipAccount("secret-3", "another-device"));
        assertEquals("secret-2", GetSipInfo.getSipUserPassword(host.app));
    }

    private static String sipAccount(String secret, String device) {
        return "{\"code\":0,\"info\":[{\"fromuser\":\"1001d1\",\"secret\":\"" + secret + "\",\"host\":\"127.0.0.1:5060\","
                + "\"encryption\":\"no\",\"uid_device\":\"" + device + "\"}]}";
    }

    @Test
    public void refreshedTokenIsRegisteredWithTheServer() throws Exception {
        host.runUntil("the first token registered", () -> RegisterGCM.registeredtGcmId(host.app) != null);
        String first = RegisterGCM.registeredtGcmId(host.app);
        // Deleting the instance id makes getToken return a new token; onTokenRefresh is then
        // called on a freshly built service.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String fresh = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(BeldenixIDListenerService.class).create().get().onTokenRefresh();
        host.runUntil("the new token registered", () -> fresh.equals(RegisterGCM.registeredtGcmId(host.app)));
        String channels = server("service2.getListCurrentPushChannel");
        // Both the old and the new token must be listed as google.-prefixed channels; the list
        // itself is the failure message.
        assertTrue(channels, channels.contains("google." + first) && channels.contains("google." + fresh));
    }

    /** Asks the server stand-in as the seed user, through its own API. */
    private String server(String method) throws Exception {
        // Signing in takes two requests before the call. hello returns a quoted challenge and a
        // session cookie. login2 sends the MD5 of the password followed by the challenge, as 32
        // lowercase hex digits. The method itself is then called with the same cookie.
        String base = host.server.cabapiUrl();
        String[] hello = get(base + "service2.hello/anna.tester%40example.org", null);
        // Only the name=value part of Set-Cookie, before its first semicolon, is sent back.
        String session = hello[1].split(";")[0];
        String challenge = hello[0].replace("\"", "");
        // %032x keeps leading zeros, which BigInteger's own hex form would drop.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(("anna-pass-1" + challenge).getBytes(StandardCharsets.UTF_8))));
        get(base + "service2.login2/" + hash, session);
        return get(base + method, session)[0];
    }

    private static String[] get(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Without a cookie no Cookie header is sent; a 4xx or 5xx answer throws from
        // getInputStream.
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (InputStream in = c.getInputStream()) {
            // The body is element 0 and the Set-Cookie header is element 1, which is null when the
            // header is absent.
            return new String[]{new String(in.readAllBytes(), StandardCharsets.UTF_8), c.getHeaderField("Set-Cookie")};
        }
    }

    /** The phone's SMS store, as the system's SMS provider keeps it. */
    public static class SmsStore extends ContentProvider {
        /**
         * Created in memory in onCreate, so each provider instance starts with an empty table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table sms (_id integer primary key, thread_id integer default 1, address text, date integer,"
                    + " status integer, type integer, read integer, seen integer, body text)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row id returned by insert is appended to the URI; a failed insert gives -1,
            // which is appended as it is.
            return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String last = uri.getLastPathSegment();
            if ("inbox".equals(last)) {
                selection = "type = 1" + (selection == null ? "" : " and (" + selection + ")");
            } else if (last != null) {
                selection = "_id = " + Long.parseLong(last);
            }
            return db.query("sms", projection, selection, args, null, null, order);
        }

        /**
         * No MIME type is given; delete and update change nothing and report 0 rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
