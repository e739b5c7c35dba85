/*
 * Reports the SIM's IMSI and line number and whether this SIM counts as registered to the account.
 * execute requires a live session and cached user data. It reads telephony values, refreshes the
 * IMSI bindings when the current IMSI is not among them, and then computes the result from the
 * caches through isRegistered. isRegistered makes no request of its own and works only from cached
 * bindings and caller ids.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;

import java.util.HashMap;

/**
 * Performs request is phone number from current sim card is belong to concrete user
 */
@SuppressWarnings("unused")
public class CheckAccountRegisteredPhone extends BeldenixOperation {

	protected static final String URL_TELECOMAX_METHOD = "queryAccountUserData";
	public static int OPCODE;

	public static final String HAS_PHONE = "hasPhone";
	public static final String PHONE = "phone";
	public static final String HAS_IMSI = "hasIMSI";
	public static final String IMSI = "imsi";
	public static final String IS_REGISTERED = "isRegistered";

	/**
	 * && binds tighter than ||. It is true when the SIM's IMSI maps to a phone that is among the
	 * cached caller ids, or when no IMSI could be read but some binding exists. Example: no IMSI
	 * and one binding gives true. An IMSI bound to a number outside the caller ids gives false.
	 */
	public static boolean isRegistered(Context ctx) {
		String simImsi = getCurrentImsi(ctx);
		HashMap<String, String> listOfImsiBindings = GetImsiNumbers.cached(ctx);
		String simPhone = null;
		if(!Validator.isEmpty(simImsi)) {
			simPhone = Validator.numbersOnly(listOfImsiBindings.get(simImsi));
		} else {
			// An empty IMSI is turned into null so the second clause can apply.
			simImsi = null;
		}
		return !Validator.isEmpty(simPhone) && GetListDroidCallerId.cachedCallerIds(ctx)
				.containsKey(simPhone) || listOfImsiBindings.size() > 0 && simImsi == null;
	}

	@Override public Bundle execute(Context context, Request request) throws ConnectionException,
			DataException, CustomRequestException{
		// Needs a live session and cached user data, otherwise BeldenixAuthException is thrown.
		checkA2BSession(context);
		if (!hasCachedResponse(context, GetUserData.Response.class)) {
			throw new BeldenixAuthException();
		}
		Bundle bundle = new Bundle();
		L.d("%s start", URL_TELECOMAX_METHOD);
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context
				.TELEPHONY_SERVICE);
		final String simCountryCode = phone.getSimCountryIso();
		final String phone_imsi = phone.getSubscriberId();
		final String phone_number = phone.getLine1Number();
		bundle.putBoolean(HAS_PHONE, false);
		bundle.putBoolean(HAS_IMSI, false);
		// Blank values are treated as absent, so their flags stay false.
		if (phone_imsi!=null && phone_imsi.trim().length()>0) {
			bundle.putString(IMSI, phone_imsi);
			bundle.putBoolean(HAS_IMSI, true);
		}
		if (phone_number!=null && phone_number.trim().length()>0) {
			bundle.putString(PHONE, "+"+Validator.numbersOnly(phone_number));
			bundle.putBoolean(HAS_PHONE, true);
		}
		// The binding list is fetched only when the current IMSI is unknown to the cached map,
		// e.g. on a new SIM.
		if (!GetImsiNumbers.cached(context).containsKey(phone_imsi) && phone_imsi!=null) {
			try {
				executeEnclosed(context, BeldenixRequestFactory.getImsiNumbers());
			} catch (ConnectionException e) {
				// Keep the cached bindings
			}
		}
		//Registered means the current sim card is bound to one of the account's caller ids
		bundle.putBoolean(IS_REGISTERED, isRegistered(context));
		L.d("%s result", URL_TELECOMAX_METHOD);
		return bundle;
	}

}
