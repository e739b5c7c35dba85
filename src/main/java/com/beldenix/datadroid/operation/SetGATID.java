/*
 * Stores the transaction id from the request's ID entry in the server session via setGATID. A
 * failed response is only logged as a warning, so the operation still completes, and it always
 * returns null.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

public class SetGATID extends BeldenixOperation {
	public static int OPCODE;
	public static final String URL_TELECOMAX_METHOD = "setGATID";

	public static String TRANSACTIONID = "ID";

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		GenericService2Response res = requestBeldenixCABAPI(context, GenericService2Response.class,
				URL_TELECOMAX_METHOD,
				request.getString(TRANSACTIONID)
		);

		// No exception is thrown here, so callers see no difference between success and failure.
		if (!res.isSuccessResponse()) {
			L.w("Unable to set Google transaction id to session");
		}

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
