/*
 * Checks that signing in with a Google account reaches the main screen and shows the account's
 * balance, using a Host that is built before each test and stopped after it.
 */
package com.beldenix.activity;

import android.widget.TextView;

import com.beldenix.Host;
import com.beldenix.classic.R;
import com.beldenix.fragments.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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
    public void googleAccountSignsInToMainScreenWithBalance() throws Exception {
        MainActivity activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        TextView balance = activity.findViewById(R.id.balance);
        // The balance is waited for rather than asserted at once, so the test allows it to arrive
        // after the main screen does.
        host.runUntil("the balance", () -> balance.getText().toString().equals("$10.00"));
    }
}
