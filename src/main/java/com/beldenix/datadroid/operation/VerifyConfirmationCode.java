/*
 * Confirms a phone number. It either sends a confirmation code to the remote
 * ConfirmCellPhoneVerifyCode method or, for codes starting with "!", takes the rest of the code as
 * the number with no network call. On success it stores "+" plus the number as account user data
 * under a key derived from the SIM or device id. It then runs the IMSI numbers, caller id update
 * and demo state requests in that order, fires OnDidsUpdateEvent and broadcasts a bundle holding
 * the phone. Static helpers keep the last code and number in preferences.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.logging.L;

import java.util.List;

public class VerifyConfirmationCode extends BeldenixOperation {
    
	public static final String URL_TELECOMAX_METHOD = "ConfirmCellPhoneVerifyCode";
	public static int OPCODE;

	public static final String CODE = "code";
	public static final String PHONE = "phone";
	
	public static final String ERROR_MESSAGE = "errorMessage";
	
	public static final String PREFERENCE_LAST_CONFIRMATION_CODE = "lastConfirmationCode";
	public static final String PREFERENCE_LAST_CONFIRMATION_NUMBER = "lastConfirmationNumber";

	public class NumberVerificationException extends CustomRequestException {
		public NumberVerificationException(String msg) {
			super(msg);
		}
	}
	
	
	public class Response extends GenericService2Response {
		Info info;

		class Info{
			String phone;
		    Integer max_limit;
		    Integer count_false_code;
			String phone_setted;
		};

		/**
		 * Builds a locally confirmed response; the code is set to the phone-confirmed value 4 so
		 * the check in execute accepts it.
		 */
		private Response(String phone) {
			code = BELDENIX_RESPONSE_CODE_PHONE_CONFIRMED;
			info = new Info();
			info.phone = phone;
		}
	}

	public static void setLastConfirmationCode(Context context,String code) {
		setStringPreference(context, PREFERENCE_LAST_CONFIRMATION_CODE, code);
	}
	
	public static void setLastConfirmationNumber(Context context,String number) {
		setStringPreference(context, PREFERENCE_LAST_CONFIRMATION_NUMBER, number);
	}

	public static String getLastConfirmationCode(Context context) {
		return getStringPreference(context, PREFERENCE_LAST_CONFIRMATION_CODE);
	}

	public static String getLastConfirmationNumber(Context context) {
		return getStringPreference(context, PREFERENCE_LAST_CONFIRMATION_NUMBER);
	}
	
	public static void clearLastConfirmationCode(Context context) {
		setLastConfirmationCode(context, null);
	}

	/**
	 * True when a last code has been stored and not cleared.
	 */
	public static boolean hasConfirmationCode(Context context) {
		return getLastConfirmationCode(context)!=null;
	}
	
	private static final Integer BELDENIX_RESPONSE_CODE_PHONE_CONFIRMED = 4;
	
	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
		Bundle returnResult=new Bundle();
		L.d("%s start", URL_TELECOMAX_METHOD);
		
		// The code extra must be present, since a null value throws here; surrounding whitespace
		// is dropped before the prefix test and comparisons.
		String confirmationCode = request.getString(CODE).trim();
		
    	GetBalance.cached(context);
        
		Response response;
		// a code starting with "!" carries the phone number directly
		if (confirmationCode.startsWith("!")) {
			// For "!123" the phone becomes "123" and is later stored and returned as "+123".
			response = new Response(confirmationCode.substring(1));
		} else {
			response=requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, confirmationCode);
		}
		
		// This runs before the response code is checked, so a matching stored code is cleared even
		// when verification is rejected.
		if (confirmationCode.equals(getLastConfirmationCode(context))) {
			clearLastConfirmationCode(context);
		}
		
        // Codes other than OK or 4 abort before the number preference, account data and follow-up
        // requests below are touched.
        if ((response.code != BELDENIX_RESPONSE_CODE_OK) && (response.code != BELDENIX_RESPONSE_CODE_PHONE_CONFIRMED)) {
        	throw new NumberVerificationException(response.desc);
        }

		setLastConfirmationNumber(context, null);
        
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);        
        String imsi = manager.getSubscriberId();
        // Falls back from subscriber id to device id to the literal "unknown", so a key is always
        // derived.
        if (imsi==null) {
        	imsi=manager.getDeviceId();
        	if (imsi==null) {
        		imsi="unknown";
        	}
        }
        String imsiKey = GetImsiNumbers.getImsiKey(imsi);
        
        setAccountUserData(context, imsiKey, "+"+response.info.phone);
		
		returnResult.putString("phone","+"+response.info.phone);
		
		Request requests=BeldenixRequestFactory.getImsiNumbers();
		executeEnclosed(context, requests);

		requests = BeldenixRequestFactory.updateDroidCallerId(response.info.phone);
		executeEnclosed(context, requests);
		
		requests = BeldenixRequestFactory.getDemoState();
		executeEnclosed(context, requests);
		
		L.d("%s result", URL_TELECOMAX_METHOD);

		fireGlobalEvent(new OnDidsUpdateEvent());

		broadcastResult(request, returnResult);

		return returnResult;
	}




}
