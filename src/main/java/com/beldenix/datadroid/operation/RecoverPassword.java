/*
 * Restores stored account credentials for the signed-in login, and creates a new account when none
 * can be recovered. execute checks the OAuth2 token, calls "hello" and an enclosed analytics
 * request, then asks the service to recover passwords for the login. When a found user's email
 * matches the login, its password and user id are stored. Otherwise, if no password is stored yet,
 * the Google profile supplies the names for a registration call whose password and user id are
 * stored instead. A 401 during the flow is turned into OAuth2TokenInvalid.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.beldenix.service.receivers.BeldenixInstallReffererReceiver;
import com.beldenix.util.CertificateHelper;
import com.beldenix.util.DigestHelper;
import com.beldenix.util.Validator;

import java.util.HashMap;
import java.util.Locale;

public class RecoverPassword extends BeldenixOperation {
	public static int OPCODE;

	private static final String URL_TELECOMAX_METHOD_GET_PAP_VISITOR = "getPapVisitor";
	private static final String URL_TELECOMAX_METHOD_REGISTER = "registerUserFromTrustApp";
	private static final String URL_TELECOMAX_METHOD_RECOVERY_PASSWORD = "recoveryPasswordTrustApp";
	private static final String APP_SECRET = "APP_SECRET_PLACEHOLDER";

	public RecoverPassword() {
		super();
	}

	/**
	 * Result of the password recovery call; found_users gives the match count and info holds the
	 * candidate users. After the base checks, a code of 5 throws UserIsLockedException.
	 */
	protected class BeldenixRecoveryPassword extends GenericService2Response {
		Integer found_users;
		Integer http_code;
		Integer count_found_email;
		HashMap<String, Info> info;

		protected class Info {
			String siteident, blocked, userId, email, useralias, password, phone;
		}

		@Override
		protected void checkErrors(Context context)
				throws CustomRequestException, DataException, ConnectionException {
			super.checkErrors(context);
			if (code == 5)
				throw new UserIsLockedException();
		}
	}

	/**
	 * Result of the registration call, which supplies the new password and userId. After the base
	 * checks, a code of 5 throws UserIsLockedException.
	 */
	protected class BeldenixRegistration extends GenericService2Response {
		String password;
		String userId;
		String str;
		String bonus_code;

		@Override
		protected void checkErrors(Context context)
				throws CustomRequestException, DataException, ConnectionException {
			super.checkErrors(context);
			if (code == 5)
				throw new UserIsLockedException();
		}
	}

	protected class GoogleUserInfo {
		String id;
		String email;
		boolean verified_email;
		String name;
		String given_name;
		String family_name;
		String picture;
		String locale;
		String gender;
	}

	/**
	 * Joins first name, last name, login, an empty field, ISO3 country, language, site id, the
	 * paid flag and the app secret with colons, then returns the MD5 of that string. These fields
	 * follow the order of the matching arguments in the registration call, so the stored names
	 * must be set before this runs.
	 */
	private String createSign(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(getAccountFirstName(context));
		sb.append(":");
		sb.append(getAccountLastName(context));
		sb.append(":");
		sb.append(getAccountLogin(context));
		sb.append(":");
		sb.append("");
		sb.append(":");
		sb.append(Locale.getDefault().getISO3Country());
		sb.append(":");
		sb.append(Locale.getDefault().getLanguage());
		sb.append(":");
		sb.append(getSiteId(context));
		sb.append(":");
		sb.append(CertificateHelper.isPayedVersion(context)?"yes":"no");
		sb.append(":");
		// app secret closes the signed string
		sb.append(APP_SECRET);
		String forHash = sb.toString();

		return DigestHelper.md5(forHash);
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
			CustomRequestException {
		// The token is checked before any network request is made.
		checkOAuth2Token(context);
		try {

			String ans = requestBeldenixCABAPI(context, String.class, "hello", new Object[] { SESSIONLESS,
					getAccountLogin(context), getSiteId(context) });

			executeEnclosed(context, BeldenixRequestFactory.setPiwikData());
			BeldenixRecoveryPassword recoveryPassword = requestBeldenixCABAPI(context,
					BeldenixRecoveryPassword.class, URL_TELECOMAX_METHOD_RECOVERY_PASSWORD, new Object[] {
							getAccountLogin(context), getSiteId(context), getOAuth2Token(context) });

			// A code of 5 together with an http_code of 401 means the OAuth2 token was refused, so
			// it is reported as OAuth2TokenInvalid rather than as a locked user.
			if (recoveryPassword.code == 5 && recoveryPassword.http_code == 401)
				throw new OAuth2TokenInvalid();

			// Emails are compared after trimming and ignoring case, and the first match wins. A
			// matching user whose blocked flag is "yes" stops the whole operation with
			// UserIsLockedException.
			if (recoveryPassword.isSuccessResponse() && recoveryPassword.found_users > 0) {
				boolean find = false;
				cicle: for (BeldenixRecoveryPassword.Info i : recoveryPassword.info.values()) {
					if (getAccountLogin(context).trim().equalsIgnoreCase(i.email.trim())) {
						if ("yes".equals(i.blocked))
							throw new UserIsLockedException();
						setAccountPassword(context, i.password);
						setAccountUserId(context, i.userId);
						find = true;
						break cicle;
					}
				}
				// A matched user ends the operation here, so registration is skipped.
				if (find) {
					return null;
				}
			}

			// Reached when recovery failed, found no users or found no matching email.
			// Registration runs only if no password has been stored before.
			if (getAccountPassword(context) == null) {

				addOAuthToken(context);

				// The userinfo URL can be replaced through a system property. The headers added by
				// addOAuthToken carry the token for this request.
				NetworkConnection networkConnection = new NetworkConnection(context,
						System.getProperty("beldenix.userinfo.url", "https://www.googleapis.com/oauth2/v2/userinfo"));
				networkConnection.setMethod(NetworkConnection.Method.GET);
				networkConnection.setHeaderList(headers);
				NetworkConnection.ConnectionResult resources = networkConnection.execute();

				GoogleUserInfo googleUserInfo = jsonMarshaller().fromJson(resources.body, GoogleUserInfo.class);
				// Blank or missing names get the defaults "Person" and "Anonymous". The names are
				// stored here because both the registration arguments and createSign read them
				// back.
				if (googleUserInfo.given_name == null || googleUserInfo.given_name.trim().length() == 0) {
					googleUserInfo.given_name = "Person";
				}
				if (googleUserInfo.family_name == null || googleUserInfo.family_name.trim().length() == 0) {
					googleUserInfo.family_name = "Anonymous";
				}

				setAccountFirstName(context, googleUserInfo.given_name);
				setAccountLastName(context, googleUserInfo.family_name);

				BeldenixInstallReffererReceiver.RefferalInfo refferal = getRefferal(context);

				// A visitor id is requested only when a referral reference exists but no visitor
				// id does.
				if (!Validator.isEmpty(refferal.getPap_reference()) && Validator.isEmpty(refferal.getPap_visitor())) {
					RegisterNewAccount.requestPapVisitorId(context, refferal);
				}

				BeldenixRegistration registration = requestBeldenixCABAPI(context, BeldenixRegistration.class,
						URL_TELECOMAX_METHOD_REGISTER,
						new Object[] { getAccountFirstName(context), getAccountLastName(context),
								getAccountLogin(context),
								null,
								Locale.getDefault().getISO3Country(),
								Locale.getDefault().getLanguage(), getSiteId(context), createSign(context),
								"no", CertificateHelper.isPayedVersion(context)?"yes":"no", CertificateHelper.getAppCodeName(context), refferal.getPap_reference(), refferal.getPap_visitor()  });

				// On failure, a debug DataException is thrown and no credentials are stored.
				if (registration.isSuccessResponse()) {
					setAccountPassword(context, registration.password);
					setAccountUserId(context, registration.userId);
				} else {
					L.d("Account registration failure.");
					throw registration.getDebugDataException(new Exception("Account registration failure."));
				}
			}

			return null;

		} catch (ConnectionException e) {
			// A 401 from any request in the flow becomes OAuth2TokenInvalid; every other
			// connection error is rethrown as it is.
			if (e.getStatusCode() == 401)
				throw new OAuth2TokenInvalid();
			else
				throw e;
		}
	}
}
