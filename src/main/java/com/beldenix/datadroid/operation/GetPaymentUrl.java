/*
 * Asks the getPaymentUrl API to prepare a payment for the current account user with the requested
 * amount and method name, ignores the reply, then runs the latest-checkout-id operation; the
 * operation returns null.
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

public class GetPaymentUrl extends  BeldenixOperation {
	public static final String URL_TELECOMAX_METHOD = "getPaymentUrl";
	public static int OPCODE;
	
	public static final String AMOUNT = "amount";
	public static final String REQUEST_METHOD = "request";

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		final String methodName = request.getString(REQUEST_METHOD);
		double amount = request.getDouble(AMOUNT);

		String uid = getAccountUserId(context);
		requestBeldenixCABAPI(context, String.class, URL_TELECOMAX_METHOD,
			uid, amount, methodName);
		// Runs only once the API call above returns without throwing.
		executeEnclosed(context, BeldenixRequestFactory.getLatestCheckOutId());
		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
