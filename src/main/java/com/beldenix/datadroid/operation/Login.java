/*
 * Logs in by challenge and response: it fetches a "hello" challenge for the stored login and sends
 * the MD5 of the password plus that challenge to login2. Any rejection clears the stored password
 * and throws InvalidCredentialsException. After success it may finish preregistration, drops the
 * password unless remember-me is set, fills any account data missing from the cache through
 * enclosed requests, sets analytics data, and finally fetches a login token, all synchronously and
 * in this order.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.DigestHelper;

public class Login extends BeldenixOperation {

	public static int OPCODE;
	public static final String PREREGMODE = "PREREGMODE";

	public static final String URL_TELECOMAX_METHOD = "login2";
	protected static final String URL_TELECOMAX_METHOD_HELLO = "hello";

	class Response extends GenericService2Response {

		/**
		 * Code 2 maps to SessionBrokenException, an auth exception that the token step below turns
		 * into invalid credentials; code 3 reports a locked user.
		 */
		@Override
		protected void checkErrors(final Context context) throws CustomRequestException, DataException, ConnectionException {
			super.checkErrors(context);
			if (code == 2) {
				throw new SessionBrokenException();
			}

			if (code == 3) {
				throw Login.this.new UserIsLockedException();
			}
		}
	}

	static class SessionBrokenException extends BeldenixAuthException {
	}

	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {

		L.d("%s start", URL_TELECOMAX_METHOD);

		// Both an email and a password must be stored before any server call.
		if (!isAccountHasEmail(context) || !isAccountHasPassword(context)) {
			throw new RequireCredentialsException();
		}

		String hello = requestBeldenixCABAPI(context, String.class, URL_TELECOMAX_METHOD_HELLO, SESSIONLESS, getAccountLogin(context), getSiteId(context));
		executeEnclosed(context, BeldenixRequestFactory.setPiwikData());
		boolean needPasswordReset = false;
		try {
			// The password itself is not sent: with challenge "abc" and password "secret" the
			// token is md5("secretabc").
			String token = DigestHelper.md5(getAccountPassword(context) + hello);
			Response resp = requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, SESSIONLESS, token, true);
			if (!resp.isSuccessResponse()) {
				needPasswordReset = true;
			}
		} catch (BeldenixAuthException e) {
			setAccountPassword(context, null);
			throw new InvalidCredentialsException();
		}

		if (needPasswordReset) {
			setAccountPassword(context, null);
			throw new InvalidCredentialsException();
		}

		// In preregistration mode a confirmation code goes to the saved preregistration phone, if
		// any, and the preregistration state is reset either way.
		if (request.getBoolean(PREREGMODE)) {
			final String phone = RegisterNewAccount.getPreregistrationPhone(context);
			if (!TextUtils.isEmpty(phone)) {
				executeEnclosed(context, BeldenixRequestFactory.sendConfirmationCode(phone));
			}

			RegisterNewAccount.resetPreregistration(context);
		}

		if (!getRememberMe(context)) {
			setAccountPassword(context, null);
		}

		// Each fetch runs only when its response is not cached; the user-data fetch also stores
		// the user id read below and refreshes the balance.
		if (!hasCachedResponse(context, GetListDroidCallerId.Response.class)) {
			executeEnclosed(context, BeldenixRequestFactory.getListDroidCallerId());
		}

		if (!hasCachedResponse(context, WhoAmI.Response.class)) {
			executeEnclosed(context, BeldenixRequestFactory.requestWhoAmI());
		}

		if (!hasCachedResponse(context, GetDIDs.Response.class)) {
			executeEnclosed(context, BeldenixRequestFactory.getDIDs());
		}

		if (!hasCachedResponse(context, GetImsiNumbers.Response.class)) {
			executeEnclosed(context, BeldenixRequestFactory.getImsiNumbers());
		}

		if (!GetDemoState.isKnown(context)) {
			executeEnclosed(context, BeldenixRequestFactory.getDemoState());
		}

		if (!hasCachedResponse(context, GetUserData.Response.class)) {
			executeEnclosed(context, BeldenixRequestFactory.getUserData());
		}

		String id = GetUserData.getAccountUserId(context);

		executeEnclosed(context, BeldenixRequestFactory.setGoogleAnalV2(id, id));
		executeEnclosed(context, BeldenixRequestFactory.setGoogleAnalV3());

		ReporterHelper.setReferrer(context);
		// Resets the UpdateV3 timeout checkpoint so it starts fresh for the new session.
		resetTimeoutCheckpoint(context, UpdateInfoV3.UpdateV3Checkpoint.class);
		executeEnclosed(context, BeldenixRequestFactory.getLoginToken());

		L.d("%s result", URL_TELECOMAX_METHOD);

		return null;
	}
}
