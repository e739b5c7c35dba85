/*
 * Fetches the account's user profile from the server, caches it, and offers static helpers that
 * read that cache and a few per-account preference values. execute requests and caches the
 * profile, stores its id as the account user id, then runs the balance request inside the same
 * call. The cache readers fall back to an empty string when no profile is cached or the field is
 * missing. The success-action counter's read-modify-write is done under a lock on its key
 * constant, so concurrent callers in the process don't lose updates.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.beldenix.util.CertificateHelper;
import com.beldenix.util.Validator;

public class GetUserData extends BeldenixOperation {

	public static int OPCODE;
	public static final String URL_TELECOMAX_METHOD = "getUserData";

	private static final String BONUS_FLAG = "initialBonusFlag";
	private static final String INACTIVITY_OFFER = "INACTIVITY_OFFER_STATE";
	private static final String SUCCESS_ACTIONS_COUNT = "SUCCESS_ACTIONS_COUNT";
	private static final String CURRENT_LANGUAGE = "langSettings";

	/**
	 * Profile fields filled from the server reply; success is always reported, so an auth failure
	 * reaches the error checks only through the code injected by prepareParseBody.
	 */
	public class Response extends GenericService2Response {
		public String phone;
		public String email;
		public Float credit;
		public String username;
		public String useralias;
		public String firstname;
		public String lastname;
		public String address;
		public String city;
		public String state;
		public String zipcode;
		public String country;
		public Integer countryid;
		public String fax;
		public String id;
		public String pay_control_setted;
		public Integer pay_control_max_count;
		public Float pay_countrol_max_sum;

		@Override
		protected boolean isSuccessResponse() {
			return true;
		}

		@Override
		protected String prepareParseBody(final String body) {
			// A reply beginning with a quoted "user not auth" is not a JSON object, so it is
			// rewritten as one carrying the invalid-auth code for the generic parser to handle.
			if (body.startsWith("\"user not auth")) {
				return String.format("{code: %d}", BELDENIX_RESPONSE_CODE_INVALID_AUTH);
			}

			return body;
		}
	}

	protected static String getLangSetting(final Context context) {
		return getStringPreference(context, CURRENT_LANGUAGE);
	}

	protected static void setLangSetting(final Context context, final String langCode) {
		setStringPreference(context, CURRENT_LANGUAGE, langCode);
	}

	public static String getAccountInfoString(final Context context) {
		String accountInfoStr = getAccountLogin(context);
		if (accountInfoStr == null) {
			accountInfoStr = "";
		}

		accountInfoStr = accountInfoStr.trim().toLowerCase();

		Response response = cached(context);
		if (response != null) {
			if (!Validator.isEmpty(response.email)) {
				accountInfoStr = response.email.trim().toLowerCase();
				if (!Validator.isEmpty(response.useralias)) {
					accountInfoStr += " (" + response.useralias + ")";
				}
			}
		}

		return accountInfoStr;
	}

	public static Response cached(final Context context) {
		return getCachedResponse(context, Response.class);
	}

	public static boolean hasAccount(final Context context) {
		return hasCachedResponse(context, Response.class);
	}

	/**
	 * Drops every non-digit and adds a leading "+", e.g. "1 (555) 010-0000" becomes
	 * "+15550100000".
	 */
	public static String userPhone(final Context context) {
		Response r = getCachedResponse(context, Response.class);
		if (r != null && r.phone != null) {
			return "+" + r.phone.replaceAll("[^0-9]", "");
		}
		return "";
	}

	public static String userEmail(final Context context) {
		Response r = getCachedResponse(context, Response.class);
		if (r != null && r.email != null) {
			return r.email.toLowerCase().trim();
		}
		return "";
	}

	public static boolean isRoaming(final Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.isNetworkRoaming();
	}

	public static boolean isPayedAccount(final Context context) {
		return CertificateHelper.isPayedVersion(context) || WhoAmI.hasRole(context, "own-caller-ids");
	}

	/**
	 * A trial is offered only while the cached balance is below 3 and the account is not a paid
	 * one.
	 */
	public static boolean canGetTrialPeriod(final Context context) {
		return GetBalance.cached(context) < 3 && !isPayedAccount(context);
	}

	/**
	 * Only the presence of the flag counts; setInitialBonus stores a non-null string and
	 * resetInitialBonus writes null.
	 */
	public static boolean hasInitialBonus(final Context context) {
		return getStringPreference(context, BONUS_FLAG) != null;
	}

	public static void setInitialBonus(final Context context) {
		setStringPreference(context, BONUS_FLAG, BONUS_FLAG);
	}

	public static void resetInitialBonus(final Context context) {
		setStringPreference(context, BONUS_FLAG, null);
	}

	/**
	 * Returns 0 when no state has been saved.
	 */
	public static int getInactivityOfferShown(final Context context) {
		return getIntPreference(context, INACTIVITY_OFFER, 0);
	}

	public static void setInactivityOfferShown(final Context context, final int state) {
		setIntPreference(context, INACTIVITY_OFFER, state);
	}

	/**
	 * Adds value to the stored count and returns the new total; a value of 0 just reads without
	 * writing, e.g. stored 4 and value 2 writes and returns 6.
	 */
	public static int alterSuccessActionCount(final Context context, final int value) {
		synchronized (SUCCESS_ACTIONS_COUNT) {
			SharedPreferences prefs = getAccountPreferences(context);
			int newVal = prefs.getInt(SUCCESS_ACTIONS_COUNT, 0) + value;
			if (value != 0) {
				prefs.edit().putInt(SUCCESS_ACTIONS_COUNT, newVal).apply();
			}
			return newVal;
		}
	}

	public static void resetSuccessActionCount(final Context context) {
		synchronized (SUCCESS_ACTIONS_COUNT) {
			SharedPreferences prefs = getAccountPreferences(context);
			prefs.edit().putInt(SUCCESS_ACTIONS_COUNT, 0).apply();
		}
	}

	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		// The profile id becomes the account user id that IncomingPushMessage compares push
		// targets against.
		String userId = requestAndCacheBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD).id;
		setAccountUserId(context, userId);

		// The balance is refreshed in the same request; no bundle is returned, so callers read
		// results through cached().
		executeEnclosed(context, BeldenixRequestFactory.getBalance());

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
