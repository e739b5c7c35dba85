/*
 * Removes one DID from the shopping cart on the server by the id in the request, then reruns the
 * DID list request so that the cached DIDs reflect the removal.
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

public class DeleteDidFromShoppingCart extends BeldenixOperation {
	public static final String DID_ID = "id";
	public static final String URL_TELECOMAX_METHOD = "deleteDidFromShoppingCart";

	class Response extends GenericService2Response {

		@Override
		protected String prepareParseBody(String body) {
			// Ignores the reply body and parses an empty JSON object instead, so nothing in the
			// reply is read as data.
			return "{}";
		}

	}

	public static int OPCODE;

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {

		L.d("%s start", URL_TELECOMAX_METHOD);
		requestBeldenixCABAPI(
				context,
				Response.class,
				URL_TELECOMAX_METHOD,
				new Object[] { request.getString(DID_ID) });
		// Runs only after the delete call returns without throwing.
		executeEnclosed(context, BeldenixRequestFactory.getDIDs());
		L.d("%s result", URL_TELECOMAX_METHOD);

		return null;
	}

}
