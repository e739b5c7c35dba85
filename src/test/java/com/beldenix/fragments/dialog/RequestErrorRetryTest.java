/*
 * Checks what the error dialog offers when a request fails after sign-in. Retry sends the request
 * again and shows the statistics, Cancel closes without sending again, and in debug mode a third
 * button opens the debug screen on the failed request. Each test signs in and waits with settle
 * for the sign-in requests to end. It then moves the server setting to a closed port or to a local
 * HttpServer that answers with an HTML page, and opens statistics from the drawer.
 * openStatisticsAndWaitForTheError checks the dialog's message and buttons before the test taps
 * one.
 */
package com.beldenix.fragments.dialog;

import static com.beldenix.UserOnMainScreen.signIn;
import static com.beldenix.UserOnMainScreen.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldenix.Host;
import com.beldenix.activity.DebugActivity;
import com.beldenix.activity.HiddenDebugModeTest;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.StatisticsFragment;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class RequestErrorRetryTest {
    /**
     * A fresh Host per test, stopped in tearDown after the junk server.
     */
    private Host host;
    /**
     * Only the cancel test creates this server, so it stays null in the others; hence the null
     * check in tearDown.
     */
    private HttpServer junk;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        if (junk != null) {
            // A delay of zero stops the server without waiting for open exchanges to finish.
            junk.stop(0);
        }
        host.stop();
    }

    /** Points the app's server setting somewhere else, as when the network goes away or a portal answers. */
    private static void serverAt(String url) {
        // The setting is a JVM-wide system property, so it stays in force until the next call.
        System.setProperty("beldenix.cabapi.url", url);
    }

    private static String nothingListening() throws Exception {
        // Port 0 lets the system pick a free loopback port. The try closes the socket before the
        // URL is used, which leaves a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/cabapi/amfphp/json.php?/";
        }
    }

    /** Waits until the requests of sign-in and of the main screen are done. */
    private void settle(MainActivity activity) throws Exception {
        // One handler comes from the current screen's context and one from the activity; the wait
        // ends only when both are idle.
        BeldenixRequestHandler screen = RoboGuice.getInjector(Host.screen(activity).getContext()).getInstance(BeldenixRequestHandler.class);
        BeldenixRequestHandler main = RoboGuice.getInjector(activity).getInstance(BeldenixRequestHandler.class);
        host.runUntil("the requests of sign-in", () -> screen.isIdle() && main.isIdle());
    }

    private ErrorHandlerDialogFragment errorDialog(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Skips a dialog fragment whose view is not created yet, so callers can read its
            // buttons right away.
            if (f instanceof ErrorHandlerDialogFragment && f.getView() != null) {
                return (ErrorHandlerDialogFragment) f;
            }
        }
        return null;
    }

    /**
     * Opening statistics sends a request to whatever server is set. The dialog must show the
     * communication error with Retry on btn3 and Cancel on btn1; btn2 is gone because debug mode
     * is off.
     */
    private ErrorHandlerDialogFragment openStatisticsAndWaitForTheError(MainActivity activity) throws Exception {
        tapDrawer(activity, activity.getString(R.string.statistics));
        host.runUntil("the statistics", () -> Host.screen(activity) instanceof StatisticsFragment);
        host.runUntil("the error dialog", () -> errorDialog(activity) != null);
        ErrorHandlerDialogFragment dialog = errorDialog(activity);
        View view = dialog.getView();
        assertEquals(activity.getString(R.string.communication_error), ((TextView) view.findViewById(R.id.dlg_message)).getText().toString());
        assertEquals(activity.getString(R.string.retry), ((TextView) view.findViewById(R.id.btn3)).getText().toString());
        assertEquals(activity.getString(R.string.cancel), ((TextView) view.findViewById(R.id.btn1)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.btn2).getVisibility());
        return dialog;
    }

    @Test
    public void withoutNetworkTheErrorDialogRetriesOnceTheServerAnswers() throws Exception {
        MainActivity activity = signIn(host);
        settle(activity);
        // Switched only after settle, so sign-in used the working server and only the statistics
        // request fails.
        serverAt(nothingListening());
        ErrorHandlerDialogFragment dialog = openStatisticsAndWaitForTheError(activity);

        // Switched back before the tap, so the retried request reaches a server that answers.
        serverAt(host.server.cabapiUrl());
        dialog.getView().findViewById(R.id.btn3).performClick();
        host.runUntil("the report", () -> activity.findViewById(R.id.datavalues).getVisibility() == View.VISIBLE);
        assertNull(errorDialog(activity));
    }

    @Test
    public void aDataErrorCanBeCancelledAndNothingIsSentAgain() throws Exception {
        MainActivity activity = signIn(host);
        settle(activity);
        AtomicInteger calls = new AtomicInteger();
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        junk = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with an HTML page. The handler counts each request and reads the
        // request body before replying.
        junk.createContext("/", exchange -> {
            calls.incrementAndGet();
            byte[] page = "<html><body>Sign in to the Wi-Fi first</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        junk.start();
        serverAt("http://127.0.0.1:" + junk.getAddress().getPort() + "/cabapi/amfphp/json.php?/");
        ErrorHandlerDialogFragment dialog = openStatisticsAndWaitForTheError(activity);
        // The count when the dialog appeared; any later rise would mean the request was sent
        // again.
        int sent = calls.get();

        // A request sent again after this point would go to the working server, not the junk one.
        // The datavalues check below catches that case, while the counter catches a resend to the
        // junk server.
        serverAt(host.server.cabapiUrl());
        dialog.getView().findViewById(R.id.btn1).performClick();
        host.runUntil("the dialog closed", () -> errorDialog(activity) == null);
        // A fixed number of steps instead of a condition, since the expected outcome is that
        // nothing happens.
        for (int i = 0; i < 25; i++) {
            host.step();
        }
        assertEquals(sent, calls.get());
        assertEquals(View.GONE, activity.findViewById(R.id.datavalues).getVisibility());
        assertNull(errorDialog(activity));
    }

    @Test
    public void inDebugModeTheErrorDialogShowsTheFailedRequestOnTheDebugScreen() throws Exception {
        MainActivity activity = signIn(host);
        HiddenDebugModeTest.unlock(host, activity, HiddenDebugModeTest.currentCode());
        host.runUntil("the settings", () -> HiddenDebugModeTest.settings(activity) != null);
        // Unlocking ends on the settings screen, so back returns to the main screen before
        // requests are made.
        activity.onBackPressed();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        settle(activity);
        serverAt(nothingListening());
        tapDrawer(activity, activity.getString(R.string.statistics));
        host.runUntil("the error dialog", () -> errorDialog(activity) != null);

        // btn2, hidden outside debug mode, now carries the debug label.
        TextView debug = errorDialog(activity).getView().findViewById(R.id.btn2);
        assertEquals(activity.getString(R.string.debug), debug.getText().toString());
        debug.performClick();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        // The first entry of the intent's exception list is taken as the failed request. A
        // DebugActivity started with the same intent must list a row reading "Exception at "
        // followed by it, and the assert message shows the request.
        String request = intent.getStringArrayListExtra(DebugActivity.DEBUG_EXCEPTIONS).get(0);
        ListView rows = Robolectric.buildActivity(DebugActivity.class, intent).setup().get().findViewById(R.id.listView1);
        assertTrue(request, HiddenDebugModeTest.row(rows, "Exception at " + request) >= 0);
    }
}
