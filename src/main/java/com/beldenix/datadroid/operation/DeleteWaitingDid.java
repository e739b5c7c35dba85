/*
 * Deletes a waiting DID on the server using the id from the request, then refreshes the DID list
 * through an enclosed request; it returns no bundle.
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

public class DeleteWaitingDid extends BeldenixOperation {
	public static final String DID_ID = "id";
	public static final String URL_TELECOMAX_METHOD = "deletWaitDid";

	public static int OPCODE;

	@Override
	public Bundle execute(final Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {

		L.d("%s start", URL_TELECOMAX_METHOD);
		// Uses the generic response type, with no per-operation parsing overrides.
		requestBeldenixCABAPI(context, GenericService2Response.class,
				URL_TELECOMAX_METHOD, new Object[] { request.getString(DID_ID) });
		executeEnclosed(context, BeldenixRequestFactory.getDIDs());
		L.d("%s result", URL_TELECOMAX_METHOD);

		return null;
	}

}
