package com.beldenix.service.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.fragments.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/** A SIM change while the app runs: the phonebook country and the last known IMSI follow the SIM. */
@RunWith(RobolectricTestRunner.class)
public class SimChangeTest {
    private Host host;
    private ShadowTelephonyManager sim;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        sim = shadowOf(host.app.getSystemService(TelephonyManager.class));
        MainActivity activity = host.googleAccount("anna.tester@example.org").launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
        insert("310260000000101", "us");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void phonebookCountryAndLastKnownImsiFollowTheSim() throws Exception {
        simChanged("us/1");
        assertEquals("310260000000101", BeldenixOperation.getLastKnownImsi(host.app));
        insert("234150000000202", "gb");
        simChanged("gb/44");
        assertEquals("234150000000202", BeldenixOperation.getLastKnownImsi(host.app));
    }

    @Test
    public void sameSimKeepsThePhonebookCountryTheUserChose() throws Exception {
        simChanged("us/1");
        BeldenixOperation.setPreferencePhonebookLocale(host.app, "de/49");
        host.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            host.step();
        }
        assertEquals("de/49", BeldenixOperation.getPreferencePhonebookLocale(host.app));
    }

    private void insert(String imsi, String country) {
        sim.setSubscriberId(imsi);
        sim.setSimCountryIso(country);
    }

    private void simChanged(String locale) throws Exception {
        host.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        host.runUntil("the phonebook country " + locale, () -> locale.equals(BeldenixOperation.getPreferencePhonebookLocale(host.app)));
    }
}
