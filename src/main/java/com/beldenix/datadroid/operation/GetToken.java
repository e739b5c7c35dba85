/*
 * Requests a token of the type given in the request. A non-empty token is stored as the refresh
 * token and the worker service is started; an empty one clears the stored token.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.service.WorkerService;
import com.beldenix.util.Validator;

public class GetToken extends BeldenixOperation {
	public static int OPCODE;
	public static final String TELECOMAX_METHOD = "getToken";
	public static final String TYPE = "TYPE";
	public static final String AUTH_TOKEN = "token_auth";

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
			CustomRequestException {

		String token = requestBeldenixCABAPI(context, String.class, TELECOMAX_METHOD, request.getString(TYPE));

		if (!Validator.isEmpty(token)) {
			setRefreshToken(context, token);
			WorkerService.start(context);
		} else {
			// Clearing the token means that a failed or empty fetch does not leave an older
			// refresh token in place.
			setRefreshToken(context, null);
		}

		return null;
	}

}
