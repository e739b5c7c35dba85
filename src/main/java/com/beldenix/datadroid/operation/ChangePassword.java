/*
 * Confirms the session through WhoAmI, then sends the old and new passwords from the request to
 * changePass. The new password is stored locally only when the change succeeded and remember-me is
 * enabled. The response body is reduced to success or failure, and checkErrors throws
 * ChangePasswordException on failure.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;

/**
 * Performs request to change account password to new one
 */

@SuppressWarnings("ALL")
public class ChangePassword extends BeldenixOperation {

	public static final String URL_TELECOMAX_METHOD = "changePass";
	public static final String OLD_PASS = "OLD_PASS";
	public static final String NEW_PASS = "NEW_PASS";
	public static int OPCODE;

	public static class ChangePasswordException extends CustomRequestException {}

	@Override public Bundle execute(Context context, Request request) throws ConnectionException,
			DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		executeEnclosed(context, BeldenixRequestFactory.requestWhoAmISimple());

		Response response = requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD,
				request.getString(OLD_PASS),
				request.getString(NEW_PASS)
		);
		// Without remember-me the stored account password is left unchanged.
		if (response.isSuccessResponse() && getRememberMe(context))
			setAccountPassword(context, request.getString(NEW_PASS));

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}

	public static class Response extends GenericService2Response {

		@Override protected String prepareParseBody(final String original) {
			// Only the exact body "1" becomes "{code:0}". Anything else, e.g. "0" or " 1", becomes
			// "{}".
			final boolean success = "1".equals(original);
			return success ? "{code:0}" : "{}";
		}

		@Override
		protected void checkErrors(Context context) throws ChangePasswordException {
			// Any response that is not a success, including an empty object, raises
			// ChangePasswordException.
			if (!isSuccessResponse()) throw new ChangePasswordException();
		}
	}

}
