/*
 * Requests the account balance, caches it, and exposes the cached figures through static helpers
 * rounded to five decimal places. After each fetch and each pushed update, checkBonus requests the
 * demo state when the latest change and the full balance both round to exactly 1. A push also
 * fires OnBalanceUpdateEvent and reports the latest change in hundredths.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.events.OnBalanceUpdateEvent;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;

public class GetBalance extends BeldenixOperation {

	public static class Response extends GenericService2Response {
		Balance balance;
	}

	public static class Balance {
		float credit_limit;
		float debit;
		float full;
		float latest_change;
		String latest_change_date;

		private float round(float balance) {
			// Rounds to five decimals: 1.2345678 becomes 123456.78, which rounds to 123457, giving
			// 1.23457.
			return (float) (Math.round(balance * 100000.0) / 100000.0);
		}

		public float getRoundedFullBalance() {
			return round(full);
		}

		public boolean hasChanges() {
			return latest_change != 0;
		}

		public float getLatestChange() {
			return round(latest_change);
		}

		public String getLatestDelta() {
			// The sign comes from the unrounded value, so 0.5 yields "+$0.50000" and -0.25 yields
			// "-$0.25000".
			String sign = latest_change >= 0 ? "+" : "-";
			return String.format("%s$%.5f", sign,
					Math.abs(round(latest_change)));
		}

	}

	public static int OPCODE;

	public static final String URL_TELECOMAX_METHOD = "getBalance";

	public static boolean hasBalance(Context context) {
		Response response = getCachedResponse(context, Response.class);
		return response != null && response.balance != null;
	}

	public static double cached(Context context) {
		Response response = getCachedResponse(context, Response.class);
		if (response != null && response.balance != null) {
			// Applies the same five-decimal rounding as Balance.round, kept as a double.
			return Math.round(response.balance.full * 100000.0) / 100000.0;
		}

		return 0;
	}

	public static Balance cachedBalance(Context context) {
		Response response = getCachedResponse(context, Response.class);
		// With nothing cached, a zeroed Balance is returned; a cached reply without a balance
		// returns null.
		return response == null ? new Balance() : response.balance;
	}

	public static boolean isEnough(Context context) {
		// The check is strictly above 0.1, so a cached balance of exactly 0.1 is not enough, and
		// nothing cached counts as 0.
		return cached(context) > 0.1f;
	}

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		requestAndCacheBeldenixCABAPI(context,
				Response.class, URL_TELECOMAX_METHOD);
		L.d("%s result", URL_TELECOMAX_METHOD);
		checkBonus(context);
		return null;
	}

	@Override
	protected void onPushData(Context context, String data) {
		super.onPushData(context, data);
		// Exceptions here are only logged, so a bad push does not fail the handler.
		try {
			Balance balance = cachedBalance(context);
			fireGlobalEvent(new OnBalanceUpdateEvent(
					balance.getRoundedFullBalance()));
			checkBonus(context);
			// The change is sent in hundredths, so a change of 0.5 is reported as 50.
			ReporterHelper.event(ReporterHelper.Category.Balance,
					ReporterHelper.Action.Change, null,
					Long.valueOf(Math.round(balance.getLatestChange() * 100)));
		} catch (Exception e) {
			L.d("%s push handling failed: %s", URL_TELECOMAX_METHOD, e);
		}
	}

	private void checkBonus(Context context) throws ConnectionException,
			DataException, CustomRequestException {
		Balance cachedBalance = cachedBalance(context);
		if (cachedBalance.getLatestChange() == 1
				&& cachedBalance.getRoundedFullBalance() == 1) {
			executeEnclosed(context, BeldenixRequestFactory.getDemoState());
		}
	}
}
