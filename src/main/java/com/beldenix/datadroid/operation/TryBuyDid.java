/*
 * Attempts to buy a DID. It uploads any attached documents, records the current commercial
 * transaction id in the session, calls the server's TryBuyDid method, then refreshes the DID list
 * and user data. The source number comes from the device and the destination is the cached account
 * email. The returned Bundle holds the server's where value and description under RESULT and
 * RESULT_DESCRIPTION, and fromResponse turns that into a BuyResult.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.Validator;

import java.util.ArrayList;

public class TryBuyDid extends BeldenixOperation {
	public static int OPCODE;
	public static final String DID_DOCS = "did_docs";

	public static final String AREA_CODE = "areaCode";
	public static final String COUNTRY_ID = "countryID";
	public static final String DID = "did";
	public static final String DID_ID = "didID";

	public static final String PERIOD = "period";

	public static final String RESULT = "result";
	public static final String RESULT_DESCRIPTION = "description";

	public static enum BuyResult {
		FAIL, OK, BASKET
	}

	/**
	 * Example: "buy" gives OK and "basket" gives BASKET. Anything else gives FAIL, including a
	 * missing value or the "fail" set on an upload error.
	 */
	public static BuyResult fromResponse(Bundle d) {
		String result = d.getString(RESULT);
		if( "buy".equals(result) ) {
			return BuyResult.OK;
		} else if("basket".equals(result)) {
			return BuyResult.BASKET;
		} else {
			return BuyResult.FAIL;
		}
	}

	protected static final String URL_TELECOMAX_METHOD = "TryBuyDid";

	/**
	 * Looks up the number mapped to the current IMSI, falls back to the cached account phone when
	 * that is empty, and passes the result through Validator.numbersOnly.
	 */
	public static String getDeviceNumber(Context context) {
		String imsi = getCurrentImsi(context);

		String deviceNumber = GetImsiNumbers.getNumber(context, imsi);

		if( TextUtils.isEmpty(deviceNumber) && GetUserData.cached(context) != null ) {
			deviceNumber = GetUserData.cached(context).phone;
		}
		return Validator.numbersOnly(deviceNumber);
	}

  class Response extends GenericService2Response {
		String where = null;
	}

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		String didSource = getDeviceNumber(context);
		String didDestination = GetUserData.cached(context)!= null? GetUserData.cached(context).email: null;

		String didID = request.getString(DID_ID);
		// Bundle.getInt yields 0 when PERIOD is absent.
		int period = request.getInt(PERIOD);

		ArrayList<Uri> docs = request.getParcelableArrayList(DID_DOCS);

		// Documents are uploaded in order. The first one with a non-zero ResponseCode stops the
		// purchase and returns that upload's Bundle marked fail.
		if (docs != null) {
			Bundle res;
			for(Uri u: docs) {
				res = executeEnclosed(context, BeldenixRequestFactory.uploadDocument(didID, u));

				if( res.getInt("ResponseCode") != 0) {
					res.putString(RESULT, "fail");
					res.putString(RESULT_DESCRIPTION, res.getString("ResponseMessage"));
					return res;
				}
			}
		}

    // Set before the purchase call, so the session already carries the transaction id when
    // TryBuyDid runs.
    String tid = ReporterHelper.getCurrentCommercial(context).transactionId;

    executeEnclosed(context, BeldenixRequestFactory.setGATID(tid));

		Response res = requestBeldenixCABAPI(context, Response.class,
			URL_TELECOMAX_METHOD,
			  getSiteId(context),
			  request.getString(COUNTRY_ID),
			  request.getString(AREA_CODE),
			  request.getString(DID),
			  didID,
			  "phone",
			  didSource,
			  "no",
			  "email",
			  didDestination,
			  period
		);

		// Refreshed after the purchase call so the DID list and account data include its outcome.
		executeEnclosed(context, BeldenixRequestFactory.getDIDs());
		executeEnclosed(context, BeldenixRequestFactory.getUserData());
		L.d("%s result", URL_TELECOMAX_METHOD);
		// res.where stays null when the response lacks it, and fromResponse maps null to FAIL.
		Bundle b = new Bundle();
		b.putString(RESULT, res.where);
		b.putString(RESULT_DESCRIPTION, res.desc);
		return b;
	}
}
