/*
 * Sums the calls, total session time and total cost in the call history between FROM and UNTIL for
 * the DID in the request. A period longer than 62 days skips the server entirely and returns zero
 * totals with PERIODOK false. For a valid period, the operation first runs the who-am-I request,
 * then fetches the history with both dates formatted as yyyyMMdd strings. The bundle echoes FROM
 * and UNTIL back.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GetCallHistrory extends BeldenixOperation {

	static class CallRecord {
		String calledstation;
		String src;
		String destination;
		String starttime;
		String stoptime;
		Float sessiontime;
		Float sessionbill;
		String terminatecause;
	}

	static class HistoryResponse extends GenericService2Response {

		ArrayList<CallRecord> items = new ArrayList<GetCallHistrory.CallRecord>();

		@Override
		protected String prepareParseBody(String body) {
			// An empty body sets code -2; any other body counts as OK.
			code = TextUtils.isEmpty(body) ? -2 : BELDENIX_RESPONSE_CODE_OK;
			// Wraps the reply, which is a bare list, in an object so that it parses into items.
			return "{items:" + super.prepareParseBody(body) + "}";
		}

		@Override
		protected void checkErrors(Context context)
				throws CustomRequestException, DataException,
				ConnectionException {
			super.checkErrors(context);
		}

	}

	public static int OPCODE;

	public static final String TELECOMAX_METHOD = "getCallHistory";

	public static final String UNTIL = "UNTIL";
	public static final String FROM = "FROM";
	public static final String PERIODOK = "PERIODOK";

	public static final String TOTAL_CALLS = "TOTAL_CALLS";
	public static final String TOTAL_DURATION = "TOTAL_DURATION";
	public static final String TOTAL_COST = "TOTAL_COST";

	public static final String DETAILS = "DETAILS";
	public static final String DIDID = "DIDID";

	/**
	 * Locale.US keeps the digits ASCII whatever the device locale is; dates are formatted in the
	 * default time zone.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		L.d(TELECOMAX_METHOD);
		int count = 0;
		float duration = 0;
		float totalCost = 0;

		Date from = new Date(request.getLong(FROM));
		Date until = new Date(request.getLong(UNTIL));
		// Uses the absolute difference, so swapped dates still pass, and exactly 62 days is
		// allowed.
		boolean validPeriod = Math.abs(until.getTime() - from.getTime()) <= TimeUnit.DAYS
				.toMillis(62);
		if (validPeriod) {
			executeEnclosed(context, BeldenixRequestFactory.requestWhoAmISimple());
			HistoryResponse response = requestBeldenixCABAPI(
					context,
					HistoryResponse.class,
					TELECOMAX_METHOD,
					new Object[] { sdf.format(from), sdf.format(until),
							request.getString(DIDID) });

			// Each record adds its sessiontime and sessionbill; with no records, all totals stay
			// 0.
			for (CallRecord callRecord : response.items) {
				count++;
				duration += callRecord.sessiontime;
				totalCost += callRecord.sessionbill;
			}
		}

		Bundle data = new Bundle();
		data.putBoolean(PERIODOK, validPeriod);
		data.putLong(FROM, request.getLong(FROM));
		data.putLong(UNTIL, request.getLong(UNTIL));
		data.putInt(TOTAL_CALLS, count);
		data.putFloat(TOTAL_DURATION, duration);
		data.putFloat(TOTAL_COST, totalCost);

		return data;

	}
}
