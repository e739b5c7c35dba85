package com.beldenix.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.PrepareCall;
import com.beldenix.service.WorkerService;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;

/** What the user (and the far end of a call) does in the tests of contacts, call history and missed calls. */
public final class PhoneSteps {
    public static final String ACCOUNT = "anna.tester@example.org";

    private PhoneSteps() {
    }

    /** Signs the seed account in from the launcher and waits for the main screen. */
    public static MainActivity signIn(Host host) throws Exception {
        MainActivity activity = host.googleAccount(ACCOUNT).launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        return activity;
    }

    /**
     * Signs in and waits until this run's SIP engine is registered with the account from the server, so that calls
     * go out and come in (the app's call state is static: an earlier test's engine and registration remain).
     */
    public static MainActivity signInForCalls(Host host) throws Exception {
        LinphoneCore before = sip();
        MainActivity activity = signIn(host);
        host.runUntil("SIP registration", () -> sip() != before && sip().getProxyConfigList().length > 0
                && WorkerService.connectionValidity.isValidCallType(PrepareCall.CallType.SIP));
        return activity;
    }

    public static MainFragment main(MainActivity activity) {
        return (MainFragment) Host.screen(activity);
    }

    /** Taps the main screen's tab at the index and returns its page. */
    public static <T> T tab(Host host, MainActivity activity, int index) throws Exception {
        MainFragment main = main(activity);
        main.tabs.getTabAt(index).view.performClick();
        host.step();
        @SuppressWarnings("unchecked")
        T page = (T) main.fragments.get(index);
        return page;
    }

    /** Taps the call history tab and returns its list. */
    public static RecyclerView historyList(Host host, MainActivity activity) throws Exception {
        HistoryFragment history = tab(host, activity, 3);
        return history.list;
    }

    public static int currentTab(MainActivity activity) {
        return main(activity).viewPager.getCurrentItem();
    }

    /** Waits for the list to hold the number of rows and lays it out. */
    public static void rows(Host host, RecyclerView list, int count) throws Exception {
        host.runUntil(count + " rows", () -> list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    public static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Waits for the dialer tab to come forward with the number in its field (the app delivers it by events). */
    public static void dialed(Host host, MainActivity activity, String number) throws Exception {
        host.runUntil("the dialer with " + number, () -> currentTab(activity) == 1 && number.equals(dialerNumber(activity)));
    }

    /** The number in the dialer tab's field. */
    public static String dialerNumber(MainActivity activity) {
        return ((TextView) main(activity).fragments.get(1).getView().findViewById(R.id.etPhoneNumber)).getText().toString();
    }

    /** Types the number in the dialer tab and taps call; waits for the call screen. */
    public static void call(Host host, MainActivity activity, String number) throws Exception {
        tab(host, activity, 1);
        ((TextView) activity.findViewById(R.id.etPhoneNumber)).setText(number);
        activity.findViewById(R.id.keypad_call).performClick();
        inCall(host, activity);
    }

    public static void inCall(Host host, MainActivity activity) throws Exception {
        host.runUntil("the call screen", () -> Host.screen(activity) instanceof OngoingCallFragment
                && WorkerService.getCallState().isActive());
    }

    /** Taps the hang-up button of the call screen; waits for the main screen. */
    public static void hangUp(Host host, MainActivity activity) throws Exception {
        activity.findViewById(R.id.cancel_call).performClick();
        callEnded(host, activity);
    }

    public static void callEnded(Host host, MainActivity activity) throws Exception {
        host.runUntil("the end of the call", () -> !WorkerService.getCallState().isActive()
                && Host.screen(activity) instanceof MainFragment && main(activity).getView() != null);
        for (int i = 0; i < 10; i++) {
            host.step();
        }
    }

    /** A SIP call from the user name arrives; waits for the call screen. */
    public static void ring(Host host, MainActivity activity, String from) throws Exception {
        sip().receiveCall(from);
        inCall(host, activity);
    }

    /** The caller gives up before the call is answered. */
    public static void callerGivesUp(Host host, MainActivity activity) throws Exception {
        sip().terminateAllCalls();
        callEnded(host, activity);
    }

    public static LinphoneCore sip() {
        return LinphoneCoreFactory.instance().getCore();
    }

    /** The app's status bar notification (id 4). */
    public static Notification tray(Host host) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
    }

    /** The missed-calls line of the app's notification, null when it is not shown. */
    public static String trayMissedCalls(Host host) {
        View content = tray(host).contentView.apply(host.app, null);
        return text(content, R.id.comments);
    }
}
