/*
 * Fetches the SIP account from the remote API, asking for the encrypted or the plain account type
 * according to a stored preference, and keeps the response in the response cache. Every static
 * accessor reads the account back through cached(). cached() takes the first account, applies the
 * host override and splits "host:port"; when no port is given, it uses 5061 if encryption is "yes"
 * and 5060 otherwise. An account from execute or from pushed data is taken only when it is valid
 * and its uid_device matches this device, and the SIP profile is set up again only when the
 * resulting account changes.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.BeldenixApplication;
import com.beldenix.classic.R;
import com.beldenix.logging.L;
import com.beldenix.service.WorkerService;

import java.util.ArrayList;
import java.util.List;

public class GetSipInfo extends BeldenixOperation {
	public static int OPCODE;
	public static final String URL_TELECOMAX_METHOD = "getSipInfo";
	protected static final String SIP_ACCOUNT_TYPE_APP_CRYPT = "app-crypt";
	protected static final String SIP_ACCOUNT_TYPE_APP = "app";
	/**
	 * When non-null, cached() uses this host in place of the one from the response.
	 */
	static String overrideSipServerHost;

	public static Account cached(Context context) {
		Response response = getCachedResponseNoNulls(context, Response.class);
		// With no cached response or an empty info array, an empty Account from getEmptyInstance
		// is used, so later field access works on that instance.
		Account account = response == null || response.info == null || response.info.length == 0 ? getEmptyInstance(Account.class) : response.info[0];

		// getSipServer returns the override directly when it is set, so this call does not recurse
		// back into cached().
		if (overrideSipServerHost != null) {
			account.host = getSipServer(context);
		}

		// The default port is set before the host is parsed: "h:5080" gives host "h" and port
		// 5080, while "h:x" logs the parse error and keeps 5060 or 5061.
		account.port = account.isSecure() ? 5061 : 5060;

		if (account.host != null) {
			String[] sp = account.host.split(":");

			account.host = sp[0];

			if (sp.length > 1) {
				try {
					account.port = Integer.parseInt(sp[1]);
				} catch (Exception e) {
					L.e(e);
				}
			}
		}

		return account;
	}

	public static String getSipServer(Context context) {
		return overrideSipServerHost == null ? cached(context).host : overrideSipServerHost;
	}

	public static boolean getSecureMode(Context context) {
		return BeldenixApplication.getPreferenceValue(context, R.string.preference_secure_sip, false);
	}

	public static void setSecureMode(Context context, boolean enable) {
		BeldenixApplication.setPreferenceValue(context, R.string.preference_secure_sip, enable);
	}

	public static boolean isSecure(Context context) {
		return cached(context).isSecure();
	}

	public static String getSipUserName(Context context) {
		return cached(context).fromuser;
	}

	public static String getSipUserPassword(Context context) {
		return cached(context).secret;
	}

	public static boolean hasSipAccount(Context context) {
		return cached(context).isValid();
	}

	public static void toggleSecureMode(Context context) {
		setSecureMode(context, !getSecureMode(context));
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
			CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		boolean secureMode = getSecureMode(context);

		String imsi = getCurrentImsi(context);

		List<String> imsiNumbers = new ArrayList<String>();
		imsiNumbers.add(GetImsiNumbers.getNumber(context, imsi));

		try {
			// The account type follows the secure preference read above, and the number list holds
			// only the number for the current IMSI, joined with commas.
			Response result = requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, secureMode ? SIP_ACCOUNT_TYPE_APP_CRYPT : SIP_ACCOUNT_TYPE_APP, "yes", TextUtils.join(",", imsiNumbers));

			updateSipSettings(context, result);
		} catch (Exception e) {
			// Any failure is swallowed while a valid account is cached, so the previous account
			// stays in use; without one, the exception propagates.
			if (!hasSipAccount(context)) {
				throw e;
			}
		}

		L.d("%s result", URL_TELECOMAX_METHOD);

		// No Bundle is returned; callers read the result through cached().
		return null;
	}

	@Override
	protected void onPushData(Context context, String result) {
		// Pushed JSON goes through the same validation and change check as a polled response.
		updateSipSettings(context, jsonMarshaller().fromJson(result, Response.class));
	}

	private void updateSipSettings(Context context, Response result) {
		if (result != null && result.info != null && result.info.length > 0) {
			Account logo = result.info[0];

			// Accounts that are invalid or issued for another device are ignored, so the cache
			// keeps its previous value.
			if (logo.isValid() && getBeldenixDeviceUUID(context).equals(logo.uid_device)) {

				// The before and after snapshots are taken of the Account that cached() builds,
				// with override and port applied, so the profile is set up again only on a visible
				// change.
				String beginS = jsonMarshaller().toJson(cached(context));

				setResponseCache(context, result);

				String endS = jsonMarshaller().toJson(cached(context));

				if (!endS.equals(beginS)) {
					WorkerService.setupSipProfile(context);
				}
			}
		}
	}

	public static class Account {
		public String fromuser;
		public String secret;
		public String host;
		public Integer port; // duplicate info extracted from host
		public String allow;
		public String encryption;
		public String canreinvite;
		public String uid_device;

		/**
		 * Both the user name and the secret must be non-null and non-blank after trimming.
		 */
		public boolean isValid() {
			return fromuser != null && secret != null && fromuser.trim().length() > 0 && secret.trim().length() > 0;
		}

		public boolean isSecure() {
			return "yes".equals(encryption);
		}

	}

	protected static class Response extends GenericService2Response {
		Account[] info;
	}
}
