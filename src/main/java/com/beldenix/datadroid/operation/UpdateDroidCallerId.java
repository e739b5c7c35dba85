/*
 * Sends a phone number to the remote updateDroidCallerId method and, once that call succeeds, runs
 * two follow-up requests on the same thread: first the caller id list, then the SIP info. The
 * returned bundle is always null, so failures surface only as thrown exceptions.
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
import com.beldenix.util.Validator;

import java.util.List;

public class UpdateDroidCallerId extends BeldenixOperation {
	public static final String URL_TELECOMAX_METHOD = "updateDroidCallerId"; 
	public static int OPCODE;

	public static final String PHONE = "phone";
	
	public class Response extends GenericDroidResponse{
		public Response() {
			super();
		}

		@Override
		protected void checkErrors(Context context)
				throws CustomRequestException, DataException,
				ConnectionException {
			super.checkErrors(context);
			// Beyond the base checks, only an explicit code of 0 counts as success; a missing code
			// or any other value throws with the server's description.
			if (code==null||code!=0) {
				throw new DataException(desc);
			}
		}
	}
	
	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, Validator.numbersOnly(request.getString(PHONE)));

		// Reached only if the update call did not throw, so both refreshes run after a successful
		// change and in this order.
		Request listDroidCallerId = BeldenixRequestFactory.getListDroidCallerId();
		executeEnclosed(context, listDroidCallerId);
		Request sipInfo = BeldenixRequestFactory.getSipInfo();
		executeEnclosed(context, sipInfo);

		L.d("%s result", URL_TELECOMAX_METHOD);

		return null;
	}

}
