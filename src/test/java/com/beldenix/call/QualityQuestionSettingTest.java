/*
 * Checks the setting that controls the call-quality question in hidden debug mode. After a call
 * the question appears, and its check box stops further questions. Turning the setting on again
 * brings the question back with the box cleared. Each test builds a Host, signs in, unlocks debug
 * mode with HiddenDebugModeTest's helpers and makes short SIP calls through shortCall.
 */
package com.beldenix.call;

import static com.beldenix.call.CallFlow.call;
import static com.beldenix.call.CallFlow.dialer;
import static com.beldenix.call.CallFlow.find;
import static com.beldenix.call.CallFlow.setting;
import static com.beldenix.call.CallFlow.signIn;
import static com.beldenix.call.CallFlow.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;
import android.widget.TextView;

import com.beldenix.Host;
import com.beldenix.activity.HiddenDebugModeTest;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.PrepareCall;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.OngoingCallFragment;
import com.beldenix.fragments.dialog.QualityReportFragment;
import com.beldenix.service.WorkerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The call-quality question of the settings ("Ask about call quality"), which hidden debug mode asks after every call. */
@RunWith(RobolectricTestRunner.class)
public class QualityQuestionSettingTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A short SIP call, hung up as soon as it is connected. */
    private void shortCall(MainActivity activity, String keys) throws Exception {
        // Every call after the first follows a hang-up, so the test waits for the SIP call type to
        // be valid again before typing.
        host.runUntil("SIP calls", () -> WorkerService.connectionValidity.isValidCallType(PrepareCall.CallType.SIP));
        type(host, activity, keys);
        call(host, activity);
        host.runUntil("the call screen", () -> Host.screen(activity) instanceof OngoingCallFragment);
        // A status in two-digit minutes and seconds, such as 00:03, marks the call as connected.
        // Only then is it hung up, so each call counts as answered.
        host.runUntil("the connected call", () -> ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString().matches("\\d\\d:\\d\\d"));
        activity.findViewById(R.id.cancel_call).performClick();
        host.runUntil("the end of the call", () -> !(Host.screen(activity) instanceof OngoingCallFragment));
    }

    @Test
    public void debugModeAsksAfterEveryCallUntilTheQuestionIsTurnedOff() throws Exception {
        MainActivity activity = signIn(host);
        // Unlocking with the current code opens the settings. Going back must reach a resumed
        // dialer before anything is typed.
        HiddenDebugModeTest.unlock(host, activity, HiddenDebugModeTest.currentCode());
        host.runUntil("the settings", () -> HiddenDebugModeTest.settings(activity) != null);
        activity.onBackPressed();
        host.runUntil("the dialer", () -> Host.screen(activity) instanceof MainFragment && dialer(activity).isResumed());

        shortCall(activity, "4930123456");
        host.runUntil("the quality question", () -> find(activity, QualityReportFragment.class) != null
                && find(activity, QualityReportFragment.class).getView() != null);
        QualityReportFragment question = find(activity, QualityReportFragment.class);
        ((CheckBox) question.getView().findViewById(R.id.avoidme)).setChecked(true);
        // The box is ticked before the first button is pressed, so answering also turns the
        // question off.
        question.getView().findViewById(R.id.btn1).performClick();
        host.runUntil("the question closed", () -> find(activity, QualityReportFragment.class) == null);

        shortCall(activity, "4930123457");
        // An absence cannot be polled for, so ten fixed steps give the app the chance to show the
        // question before the assertion.
        for (int i = 0; i < 10; i++) {
            host.step();
        }
        assertNull("not asked any more", find(activity, QualityReportFragment.class));

        // Turning the setting back on makes the next call ask again, and the box starts unticked.
        setting(host, activity, R.string.preference_quality_test);
        shortCall(activity, "4930123458");
        host.runUntil("the quality question again", () -> find(activity, QualityReportFragment.class) != null);
        assertFalse(((CheckBox) find(activity, QualityReportFragment.class).getView().findViewById(R.id.avoidme)).isChecked());
    }
}
