/*
 * Asks the server to place a verification call to a phone number, then polls that call's status
 * until it succeeds or stops. While this runs, a receiver ends any call that reaches the ringing
 * state. In preregistration mode the phone and session id come from the stored preregistration
 * state, together with SESSIONLESS and IGNORESESSION. Otherwise the request's phone is used. The
 * receiver is registered first and unregistered in the finally block. The returned bundle carries
 * the phone, ResponseCode and ResponseMessage.
 */
package com.beldenix.datadroid.operation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;

import java.lang.reflect.Method;

/**
 * Performs check if a concrete phone number is belong to user
 */
@SuppressWarnings("unused")
public class CallCheckNumber extends BeldenixOperation {

	protected static final String URL_TELECOMAX_METHOD = "callChekNumber";
	protected static final String URL_TELECOMAX_METHOD_2 = "getCallCheckNumberInfo";
	public final static String PREREGMODE = "PREREGMODE";
	public static final Integer ERROR_CODE_PHONE_ALREADY_CONFIRMED = 12;
	public static int OPCODE;
	public static final String PHONE = "phone";

	/**
	 * Set by reflection in execute and read by the receiver. If the reflection fails it stays
	 * null, and the receiver then does nothing.
	 */
	ITelephony telephonyService = null;

	@Override public Bundle execute(Context context, Request request) throws ConnectionException,
			DataException, CustomRequestException {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context
				.TELEPHONY_SERVICE);
		IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Registered before the try, so the finally block unregisters it on every exit, including
		// exceptions and interruption.
		context.registerReceiver(phoneStateReceiver, filter);
		final boolean preregMode = request.getBoolean(PREREGMODE);
		try {
			try {
				// Calls the non-public getITelephony on the TelephonyManager's runtime class. Any
				// failure is only logged, and the check continues without call blocking.
				Class<?> c = Class.forName(telephony.getClass().getName());
				Method m = c.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				telephonyService = (ITelephony) m.invoke(telephony);
			} catch (Exception e) {
				L.e(e);
			}
			Bundle bundle = new Bundle();
			L.d("%s start", URL_TELECOMAX_METHOD);
			final String phoneNumber = Validator.numbersOnly(request.getString(CallCheckNumber
					.PHONE));
			// Loaded only in preregistration mode, and dereferenced only under that same flag
			// below.
			final RegisterNewAccount.PreregState preRegState = preregMode ? RegisterNewAccount.getPreRegState(context) : null;
			Response response = preregMode ? requestBeldenixCABAPI(context, Response.class,
					URL_TELECOMAX_METHOD,
					Validator.numbersOnly(RegisterNewAccount.getPreregistrationPhone(context)),
					getSiteId(context),
					preRegState.getSessionid(),
					SESSIONLESS,
					IGNORESESSION
			) : requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, phoneNumber);
			// The phone echoed by the server is reduced to digits and prefixed with "+".
			bundle.putString("phone", "+"+Validator.numbersOnly(response.phone));
			bundle.putInt("ResponseCode", response.code);
			bundle.putString("ResponseMessage", response.desc);
			// Phone is already confirmed for this account: verify it directly without waiting for the call
			if(response.code == ERROR_CODE_PHONE_ALREADY_CONFIRMED && !preregMode) {
				VerifyConfirmationCode.setLastConfirmationNumber(context, null);
				executeEnclosed(context, BeldenixRequestFactory.verifyConfirmationCode("!"+response.phone));
			}
			if (response.isSuccessResponse()) {
				// Polls every 500 ms. The loop ends only on a successful status, on a status other
				// than "start" or "call", or when the thread is interrupted.
				while (true) {
					Response2 response2 = preregMode ?
							requestBeldenixCABAPI(context, Response2.class, URL_TELECOMAX_METHOD_2,
									response.id_check,
									response.phone, getSiteId(context),
									preRegState.getSessionid(),
									SESSIONLESS,
									IGNORESESSION
							) :
							requestBeldenixCABAPI(context, Response2.class, URL_TELECOMAX_METHOD_2,
									response.id_check, response.phone, getSiteId(context), null);
					// Each poll overwrites the code and message taken from the first response.
					bundle.putInt("ResponseCode", response2.code);
					bundle.putString("ResponseMessage", response2.desc);
					if (response2.isSuccessResponse()) {
						if(!preregMode) {
							VerifyConfirmationCode.setLastConfirmationNumber(context, null);
							executeEnclosed(context, BeldenixRequestFactory.verifyConfirmationCode("!"+response.phone));
						}
						break;
					} else {
						// On a non-success status the message becomes the localized wrong-phone
						// text, even when polling goes on.
						bundle.putString("ResponseMessage", context.getString(R.string.confirmation_wrong_phone_call));
					}
					String status_call2 = response2.status_call;
					if (status_call2==null) status_call2 = "";
					else status_call2 = status_call2.toLowerCase();
					// Case-insensitive, e.g. "CALL" keeps waiting, while "end" or a null status
					// (treated as "") stops the loop.
					boolean endWait = !status_call2.equals("start") && !status_call2.equals("call");
					if (endWait) break;
					else try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// Interruption returns null instead of the bundle, and the finally block
						// still unregisters the receiver.
						return null;
					}
				}
			}

			L.d("%s result", URL_TELECOMAX_METHOD);
			return bundle;
		} finally {
			context.unregisterReceiver(phoneStateReceiver);
		}
	}
	/**
	 * Ends incoming calls while the phone number check is running
	 */
	BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
		// Only the RINGING state ends a call. Other phone states are ignored.
		@Override public void onReceive(Context context, Intent intent) {
			if(telephonyService!=null) {
				String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(callState)) if (telephonyService !=
						null) {
					try {
						telephonyService.endCall();
					} catch (RemoteException e) {
						L.e(e);
					}
				}
			}
		}
	};

	public class Response extends GenericService2Response {
		@SuppressWarnings("unused") String id_check;
		@SuppressWarnings("unused") String phone;
	}

	public class Response2 extends Response {
		@SuppressWarnings("unused") String status_call;
	}
}
