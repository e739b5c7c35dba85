/*
 * Asks the server to set up a callback call to the requested destination, using the number mapped
 * to the current IMSI as the callback number. It refuses while a callback is already pending;
 * after a successful reply it marks callback mode active, records the destination, and returns the
 * call cost and callback number in the bundle.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.classic.R;
import com.beldenix.logging.L;
import com.beldenix.util.ShowedCallerIdHelper;
import com.beldenix.util.Validator;

public class MakeCallBack extends BeldenixOperation {

	public static int OPCODE;

	public class Response extends GenericService2Response {
		float cost;

		@Override
		protected boolean isSuccessResponse() {
			// Only an explicit code of 0 counts as success; a missing code is a failure.
			return code != null && code == 0;
		}
	}

	public static final String URL_TELECOMAX_METHOD = "makeCallBack";
	public static final String CALL_COST = "callCost";
	public static final String CALLBACK_NUMBER = "callbackNumber";
	public static final String PHONE_NUMBER = "phoneNumber";

	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {

		if (CallStateHelper.isWaitingForCallback(context)) {
			throw new CallBackExeption(context.getString(R.string.wait_callback_complete));
		}

		Bundle bundle = new Bundle();
		L.d("%s start", URL_TELECOMAX_METHOD);

		String phoneNumber = ShowedCallerIdHelper.getCleanDestination(request.getString(PHONE_NUMBER));

		final String callbackFrom = GetImsiNumbers.getNumber(context, getCurrentImsi(context));

		// A destination that fails phone validation is sent unchanged as a Skype name; a valid
		// number is reduced with Validator.numbersOnly and prefixed with "+".
		boolean isSkype = !Validator.phoneValid(phoneNumber);

		if (!isSkype) {
			phoneNumber = "+" + Validator.numbersOnly(phoneNumber);
		}
		Response response = requestAndCacheBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, callbackFrom, phoneNumber, "phone", isSkype ? "skype" : "phone");

		if (!response.isSuccessResponse()) {
			throw new DataException(response.desc);
		}

		// Callback state is set only after a successful reply, so a failed request leaves no
		// pending callback to block the next one.
		CallStateHelper.setCallbackModeActive(context, true);
		CallStateHelper.setCallDestNumber(context, phoneNumber);

		bundle.putFloat(CALL_COST, response.cost);
		bundle.putString(CALLBACK_NUMBER, callbackFrom);

		L.d("%s result", URL_TELECOMAX_METHOD);
		return bundle;
	}

	/**
	 * Carries the localized message shown when a callback is already in progress.
	 */
	public static class CallBackExeption extends CustomRequestException {

		public CallBackExeption(final String desc) {
			super(desc);
		}
	}
}
