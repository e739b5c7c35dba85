/*
 * Works out the default dialing prefix for the device's country, using the SIM country ISO or,
 * when that is absent, the default locale's country, and returns it in a bundle under PREFIX.
 */
package com.beldenix.datadroid.operation;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.util.CountryCodeUtil;

import java.util.Locale;

import javax.inject.Inject;

public class GetDefaultCallPrefix extends BeldenixOperation {

    public static int OPCODE;
    public static String PREFIX = "PREFIX";
    /**
     * Injected field; execute relies on injection having happened before it runs.
     */
    @Inject TelephonyManager tm;

    @Override
    public Bundle execute(Context mService, Request request) throws ConnectionException, DataException, CustomRequestException {
        Bundle result = new Bundle();
        // The READ_PHONE_STATE check runs before the telephony manager is queried.
        checkPermission(mService, Manifest.permission.READ_PHONE_STATE);
        String iso = tm.getSimCountryIso();
        Locale locale = null;
        // A null or empty SIM ISO falls back to the default locale's country.
        if(iso == null || iso.isEmpty()){
            locale = Locale.getDefault();
            iso = locale != null ? locale.getCountry(): null;
        }
        // The bundle carries only this key; the locale supplies an uppercase code such as US,
        // while the SIM value is passed as reported.
        result.putString(PREFIX, CountryCodeUtil.getCountryPhoneCode(iso));
        return result;
    }
}
