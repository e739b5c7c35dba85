/*
 * Confirms the session through WhoAmI, then decides from the account's number of payments whether
 * a support call may be started. The count is read from an int preference keyed by the API method
 * name. If it is not positive, the count is fetched from getCountPaymentOnUser and stored. A
 * positive count starts a call to the support number through WorkerService; otherwise
 * RechargeRequiredException is thrown.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.beldenix.service.WorkerService;

/**
 * Initiates call to beldenix call center
 */
public class CallSupport extends BeldenixOperation {
	public static final String URL_TELECOMAX_METHOD = "getCountPaymentOnUser";
	public static int OPCODE;

	@SuppressWarnings("unused")
	public static class RechargeRequiredException extends CustomRequestException {}

	@Override public Bundle execute(Context context, Request request) throws ConnectionException,
			DataException, CustomRequestException{
		L.d("%s start", URL_TELECOMAX_METHOD);

		executeEnclosed(context, BeldenixRequestFactory.requestWhoAmISimple());

		// Once a positive count is stored, the network is no longer asked. A zero count causes a
		// request on every call.
		int countOfPayments = getIntPreference(context, URL_TELECOMAX_METHOD, 0);
		if (countOfPayments<=0) {
			Response response = requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD);
			if (response.isSuccessResponse()) {
				// Stored only when the body parsed as a number.
				countOfPayments = response.value;
				setIntPreference(context, URL_TELECOMAX_METHOD, countOfPayments);
			}
		}
		if (countOfPayments > 0) {
			WorkerService.initiateCall(context, context.getString(R.string.support_number), context.getString(R.string.beldenixSupport), false);
		} else {
			throw new RechargeRequiredException();
		}
		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}

	public static class Response extends GenericService2Response {

		Integer value = null;

		@Override protected String prepareParseBody(final String original) {
			// The server answers with a bare number, which is wrapped into an object so it can be
			// parsed, e.g. "3" becomes "{value: 3}".
			return "{value: "+original+"}";
		}

		@Override protected boolean isSuccessResponse() {
			// Success means only that a value was parsed. A zero count still counts as success,
			// but then leads to the exception above.
			return value!=null;
		}

		@Override
		protected void checkErrors(Context context) throws RechargeRequiredException {
			// No errors are raised for this response
		}
	}

}
