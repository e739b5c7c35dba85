/*
 * Opens the refill screen for a signed-in account and checks three things: the server's payment
 * methods with their logos, the allowed amount range on the amount field, and the rewarded-video
 * block staying hidden. setUp signs in, waits for the main screen and opens refill through
 * PaymentSteps, so every test starts on the payment screen. tearDown stops the host.
 */
package com.beldenix.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.events.OnRewardedVideoReady;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefillTest {
    private Host host;
    private MainActivity activity;
    private PaymentSteps user;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        user = new PaymentSteps(host, activity);
        user.openRefill(3);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void refillListsTheServersMethodsWithTheirLogosAndPaysAnAmountInRange() throws Exception {
        RecyclerView list = user.methodList();
        // Rows are read by position, so the order of the server's methods is part of what is
        // checked.
        assertRow(list.getChildAt(0), "Test card (local test payment page)", R.drawable.pm_testcard);
        assertRow(list.getChildAt(1), "Test card in EUR (local test payment page)", R.drawable.pm_testcard_eur);
        assertRow(list.getChildAt(2), "Test invoice (PDF from the local test server)", R.drawable.pm_unknown);

        // 500 is the top of the allowed range, so this payment goes on to the payment page.
        user.pay("500", "Test card in EUR (local test payment page)");
        user.paymentPage();
        // The payment page's arguments carry the chosen method's code and the amount as a double.
        assertEquals("testcard-eur", Host.screen(activity).getArguments().getString("requestMethod"));
        assertEquals(500.0, Host.screen(activity).getArguments().getDouble("summ"), 0);
    }

    @Test
    public void amountOutsideTheMinimumAndTheAccountsMaximumIsRefusedOnTheField() throws Exception {
        TextInputLayout amount = Host.screen(activity).getView().findViewById(R.id.tilAmount);
        // 4.99 is just under the minimum, 500.01 just over the maximum, and an empty field has no
        // amount. Each must set the field error and keep the payment screen open; the wrong value
        // is the assertion message.
        for (String wrong : new String[] {"4.99", "500.01", ""}) {
            user.pay(wrong, "Test card (local test payment page)");
            assertEquals(wrong, "Enter an amount from 5 to 500", String.valueOf(amount.getError()));
            assertEquals(PaymentFragment.class, Host.screen(activity).getClass());
        }
    }

    @Test
    public void rewardedVideoButtonStaysHiddenWithoutAVideo() throws Exception {
        View watchBlock = Host.screen(activity).getView().findViewById(R.id.mopub);
        assertEquals(View.GONE, watchBlock.getVisibility());
        // the ad SDK reports that it is ready, as it does when it has initialised
        activity.fireGlobal(new OnRewardedVideoReady());
        // One host step lets the app handle the event before visibility is checked again.
        host.step();
        assertEquals(View.GONE, watchBlock.getVisibility());
        assertEquals(PaymentFragment.class, Host.screen(activity).getClass());
    }

    private static void assertRow(View row, String name, int logo) {
        assertEquals(name, ((TextView) row.findViewById(R.id.payment_name)).getText().toString());
        // getCreatedFromResId tells which drawable resource the logo came from. The row name
        // serves as the failure message.
        assertEquals(name, logo, shadowOf(((ImageView) row.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId());
    }
}
