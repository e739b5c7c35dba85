/*
 * Checks the worker's SIP stack on a launched main screen. It must register with the SIP account
 * the server hands out. It must become unusable when the network drops and usable again when it
 * returns. Logging out from the drawer must remove notification 4 and leave the main screen.
 */
package com.beldenix.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.GetSipInfo;
import com.beldenix.datadroid.operation.PrepareCall;
import com.beldenix.fragments.MainFragment;
import com.beldenix.ui.drawer.NavigationDrawer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The SIP stack of WorkerService: started once signed in, registered with the server's SIP account, following the network, stopped on logout. */
@RunWith(RobolectricTestRunner.class)
public class SipStackTest {
    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        WorkerService.getCallState().sipRegisered = false; // a new process: no SIP registration yet
        host = new Host().googleAccount("anna.tester@example.org").network(true);
        activity = host.launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * SIP counts as usable when connectionValidity accepts SIP as a call type; the tests wait on
     * this rather than on the registration flag that setUp clears.
     */
    private static boolean sipUsable() {
        return WorkerService.connectionValidity.isValidCallType(PrepareCall.CallType.SIP);
    }

    @Test
    public void signedInPhoneRegistersWithTheServersSipAccount() throws Exception {
        host.runUntil("SIP registration", SipStackTest::sipUsable);
        // the server gives account 1001's first device the SIP user 1001d1
        assertEquals("1001d1", GetSipInfo.getSipUserName(host.app));
    }

    @Test
    public void sipFollowsTheNetwork() throws Exception {
        host.runUntil("SIP registration", SipStackTest::sipUsable);
        // Turning the Host's network off must both make SIP unusable and set the network type to
        // none; turning it back on must make SIP usable again without a new sign-in.
        host.network(false);
        host.runUntil("SIP off without network", () -> !sipUsable()
                && WorkerService.connectionValidity.networkType == WorkerService.ConnectionValidity.NetworkType.CONNECTION_NONE);
        host.network(true);
        host.runUntil("SIP back with the network", SipStackTest::sipUsable);
    }

    @Test
    public void logoutStopsTheWorker() throws Exception {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 4 is awaited along with the registration, so its removal later shows the
        // logout's effect.
        host.runUntil("SIP registration and the tray notice", () -> sipUsable() && shadowOf(notifications).getNotification(4) != null);
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The logout row is found by its title among the drawer items. Only DrawerListItem entries
        // have a title to compare, and the last match wins; with no match, logout stays -1.
        int logout = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof NavigationDrawer.DrawerListItem
                    && activity.getString(R.string.logout).equals(((NavigationDrawer.DrawerListItem) item).getTitle())) logout = i;
        }
        // With a null view, performItemClick still calls the list's item click listener for that
        // position.
        drawer.performItemClick(null, logout, logout);
        host.runUntil("the logout question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog question = ShadowDialog.getLatestDialog();
        // Clicking btn3 of the dialog is what the test expects to confirm the logout.
        question.findViewById(R.id.btn3).performClick();
        host.runUntil("the tray notice gone", () -> shadowOf(notifications).getNotification(4) == null);
        host.runUntil("the sign-in screen", () -> !(Host.screen(activity) instanceof MainFragment));
    }
}
