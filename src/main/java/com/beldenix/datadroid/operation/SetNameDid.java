/*
 * Renames a DID on the server using the didId and didName request entries, then refreshes the DID
 * list through an enclosed getDIDs request so it shows the new name. The rename result is not
 * checked here, and null is returned.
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

public class SetNameDid extends BeldenixOperation {
	public static int OPCODE;

	public static final String DID_ID = "didId";
	public static final String DID_NAME = "didName";

	public static final String URL_TELECOMAX_METHOD = "setNameDid";

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		requestBeldenixCABAPI(context, GenericService2Response.class,
				URL_TELECOMAX_METHOD,
				request.getString(DID_ID),
				request.getString(DID_NAME)
			);

		// Runs after the rename so the refreshed list includes it.
		executeEnclosed(context, BeldenixRequestFactory.getDIDs());
		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
