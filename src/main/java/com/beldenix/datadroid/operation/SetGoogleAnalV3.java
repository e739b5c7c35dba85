/*
 * Registers an analytics session for the logged-in account via setGoogleAnalV3, using nothing from
 * the request. Failure is only logged as a warning, and null is returned either way.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

/**
 * Beldenix opcode <code>setGoogleAnalV3</code>
 */
public class SetGoogleAnalV3 extends BeldenixOperation {
	public static int OPCODE;
	public static final String URL_TELECOMAX_METHOD = "setGoogleAnalV3";

	public SetGoogleAnalV3() {
		super();
	}

	@Override
	public Bundle execute(Context context, Request request)
	  throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		// The account user id is sent as both the first and the second argument, followed by a
		// fixed tracking-id constant.
		String userId = GetUserData.getAccountUserId(context);
		GenericService2Response res = requestBeldenixCABAPI(context, GenericService2Response.class,
		  URL_TELECOMAX_METHOD,
		  userId,
		  userId,
		  "UA-00000000-0"
		);

		if (!res.isSuccessResponse()) {
			L.w("Unable to set Google Analytict session");
		}

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
