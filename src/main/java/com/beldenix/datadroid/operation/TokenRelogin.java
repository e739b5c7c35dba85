/*
 * Re-authenticates with the stored refresh token via the server's tokenLogin method, then fetches
 * a new login token through an enclosed request. ReloginResponse replaces the usual error check: a
 * null or non-OK code clears the stored refresh token and throws BeldenixAuthException, so the
 * login-token step runs only after a successful relogin.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;

public class TokenRelogin extends BeldenixOperation {
	public static int OPCODE;
	public static final String TELECOMAX_METHOD = "tokenLogin";

	class ReloginResponse extends GenericService2Response {
		@Override
		protected void checkErrors(Context context) throws CustomRequestException, DataException, ConnectionException {
			// The parent check is not called here. Clearing the token means the next attempt has
			// no refresh token to reuse.
			if (code == null || !code.equals(BELDENIX_RESPONSE_CODE_OK)) {
				setRefreshToken(context, null);
				throw new BeldenixAuthException();
			}
		}
	}

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		requestBeldenixCABAPI(context, ReloginResponse.class, TELECOMAX_METHOD, getRefreshToken(context));

		executeEnclosed(context, BeldenixRequestFactory.getLoginToken());

		return null;
	}
}
