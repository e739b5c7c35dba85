/*
 * Sends the client id and user id from the request's CID and UID entries to the server's
 * setGoogleAnalV2 method. The response is checked only to log a warning on failure; nothing is
 * thrown, and null is returned either way.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

public class SetGoogleAnalV2 extends BeldenixOperation {
	public static int OPCODE;
	public static String CID = "CID";
	public static String UID = "UID";
	public static final String URL_TELECOMAX_METHOD = "setGoogleAnalV2";

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		// Argument order matters: CID goes first, then UID, since the arguments are passed
		// positionally.
		GenericService2Response res = requestBeldenixCABAPI(context, GenericService2Response.class,
				URL_TELECOMAX_METHOD,
				request.getString(CID),
				request.getString(UID)
		);

		if (!res.isSuccessResponse()) {
			L.w("Unable to set Google Analytict session");
		}

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
