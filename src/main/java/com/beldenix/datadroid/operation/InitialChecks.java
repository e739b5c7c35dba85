/*
 * Derives a phonebook locale from the SIM country, or from the default locale when the SIM reports
 * none, and stores it when no locale is stored yet or the SIM has changed. The value is the
 * lowercase country code, followed by "/" and the dialing code when libphonenumber knows one.
 * After storing it records the current IMSI and fires OnNewPhoneBookLocale so listeners reload.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.BeldenixApplication;
import com.beldenix.classic.R;
import com.beldenix.events.OnNewPhoneBookLocale;
import com.beldenix.util.Validator;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class InitialChecks extends BeldenixOperation {

	public static int OPCODE;

	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
		checkPermission(context, android.Manifest.permission.READ_PHONE_STATE);

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String isoCountry = tm != null ? tm.getSimCountryIso() : null;

		if (Validator.isEmpty(isoCountry)) {
			isoCountry = Locale.getDefault().getCountry().toLowerCase();
		}
		boolean changed = isSimHasChanged(context);
		if (getPreferencePhonebookLocale(context) == null || changed) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

			// The example number supplies the dialing code, e.g. "de" gives "de/49"; a region with
			// no example number falls back to the bare country code.
			final Phonenumber.PhoneNumber fakeNumber = phoneUtil.getExampleNumber(isoCountry.toUpperCase());
			String newValue;
			if (fakeNumber == null || !fakeNumber.hasCountryCode()) {
				newValue = isoCountry;
			} else {
				newValue = String.format("%s/%d", isoCountry, fakeNumber.getCountryCode()).toLowerCase();
			}

			setPreferencePhonebookLocale(context, newValue);
			updateLastKnownImsi(context);
			fireGlobalEvent(new OnNewPhoneBookLocale());
			if (changed) {
				if (BeldenixApplication.getPreferenceValue(context, R.string.preference_notifications, true)) {

				}

			}
		}

		return null;
	}
}
