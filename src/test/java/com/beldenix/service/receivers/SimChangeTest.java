/*
 * Checks that SIM_STATE_CHANGED broadcasts update the phonebook country preference and the last
 * known IMSI while the app runs. Robolectric's ShadowTelephonyManager plays the SIM, and each test
 * starts signed in on the main screen with a US SIM set. simChanged waits until both the
 * preference shows the expected locale and no InitialChecks request is running. This way the next
 * change never arrives while checks are still under way.
 */
package com.beldenix.service.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.InitialChecks;
import com.beldenix.fragments.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import roboguice.RoboGuice;

/** A SIM change while the app runs: the phonebook country and the last known IMSI follow the SIM. */
@RunWith(RobolectricTestRunner.class)
public class SimChangeTest {
    private Host host;
    private ShadowTelephonyManager sim;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Values set on this shadow are what the app reads as the SIM's subscriber id and country.
        sim = shadowOf(host.app.getSystemService(TelephonyManager.class));
        MainActivity activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        // No broadcast is sent here, so the app learns of this SIM only through the first
        // simChanged in each test.
        insert("310260000000101", "us");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void phonebookCountryAndLastKnownImsiFollowTheSim() throws Exception {
        // Locale strings pair the ISO country with its calling code, such as us/1 or gb/44.
        simChanged("us/1");
        host.runUntil("the US IMSI", () -> "310260000000101".equals(imsi()));
        // A UK SIM replaces the US one before the second broadcast.
        insert("234150000000202", "gb");
        simChanged("gb/44");
        host.runUntil("the UK IMSI", () -> "234150000000202".equals(imsi()));
    }

    @Test
    public void sameSimKeepsThePhonebookCountryTheUserChose() throws Exception {
        simChanged("us/1");
        // The user picks another country by hand while the same SIM stays in.
        BeldenixOperation.setPreferencePhonebookLocale(host.app, "de/49");
        // A second broadcast for the unchanged SIM, delivered by idling the main looper, without
        // the wait that simChanged adds.
        host.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        BeldenixRequestManager requests = RoboGuice.getInjector(host.app).getInstance(BeldenixRequestManager.class);
        // Even with the SIM unchanged, the broadcast starts the initial checks.
        assertTrue(requests.hasAnyRunningRequestOfType(InitialChecks.OPCODE));
        host.runUntil("the checks", () -> !requests.hasAnyRunningRequestOfType(InitialChecks.OPCODE));
        // The checks found the same IMSI, so they must leave the user's de/49 in place.
        assertEquals("de/49", BeldenixOperation.getPreferencePhonebookLocale(host.app));
    }

    /**
     * getLastKnownImsi can throw a checked exception. Rethrowing it as an AssertionError lets this
     * helper be called inside a runUntil condition.
     */
    private String imsi() {
        try {
            return BeldenixOperation.getLastKnownImsi(host.app);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void insert(String imsi, String country) {
        sim.setSubscriberId(imsi);
        sim.setSimCountryIso(country);
    }

    /** A SIM change while the checks still run joins them, so each change waits until they are done. */
    private void simChanged(String locale) throws Exception {
        host.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        BeldenixRequestManager requests = RoboGuice.getInjector(host.app).getInstance(BeldenixRequestManager.class);
        // Both must hold together: a matching locale alone could be seen while the checks still
        // run.
        host.runUntil("the phonebook country " + locale, () -> locale.equals(BeldenixOperation.getPreferencePhonebookLocale(host.app))
                && !requests.hasAnyRunningRequestOfType(InitialChecks.OPCODE));
    }
}
