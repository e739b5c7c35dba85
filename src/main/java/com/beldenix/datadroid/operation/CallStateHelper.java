/*
 * Keeps call-back and call-through state in string preferences through the base class helpers:
 * activation stamps taken from SystemClock.elapsedRealtime and the related phone numbers. The
 * isWaitingFor methods report whether the matching mode was switched on recently: within 20
 * seconds for callback and within one minute for callthrough. execute does nothing and returns
 * null.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.concurrent.TimeUnit;

/**
 * Helper which is stores state of call back requests
 */
public class CallStateHelper extends BeldenixOperation {

	public final static String CALLBACK_MODE_DESTINATION_NUMBER = "CallBackDestinationNumber";
	public final static String CALLBACK_MODE_ACTIVATION_STAMP   = "CallBackModeActivationStamp";
	public final static String CALLBACK_MODE_INCOMING_NUMBER    = "CallBackIncomingNumber";

	public final static String CALLTHROUGH_MODE_ACTIVATION_STAMP = "CallThroughModeActivationStamp";
	public final static String CALLTHROUGH_MODE_GATEWAY_NUMBER = "CallThroughGatewayNumber";

	@Override public Bundle execute(Context context, Request request) throws ConnectionException,
			DataException, CustomRequestException, InterruptedException{
		return null;
	}

	public static boolean isWaitingForCallback(Context ctx) {
		String uptime = getStringPreference(ctx, CALLBACK_MODE_ACTIVATION_STAMP);
		if(uptime == null) return false;
		// Long.valueOf throws on a non-numeric stored value, but the setters here always store
		// digits. The uptimeNow >= lastActivation test rejects stamps larger than the current
		// uptime, which counts from boot. Example: stamp 100000 and now 115000 gives 15000 <
		// 20000, so true. At 125000 it is false.
		final long lastActivation = Long.valueOf(uptime), uptimeNow = SystemClock.elapsedRealtime();
		return uptimeNow >= lastActivation && (uptimeNow - lastActivation) < TimeUnit.SECONDS.toMillis(20);
	}

	public static boolean isWaitingForCallthrough(Context ctx) {
		String uptime = getStringPreference(ctx, CALLTHROUGH_MODE_ACTIVATION_STAMP);
		if(uptime == null) return false;
		final long lastActivation = Long.valueOf(uptime), uptimeNow = SystemClock.elapsedRealtime();
		// Same check with a one-minute window: stamp 100000 stays active until now reaches 160000.
		return uptimeNow >= lastActivation && (uptimeNow - lastActivation) < TimeUnit.MINUTES.toMillis(1);
	}

	/**
	 * Register call time as a start of call back process
	 * @param ctx Context
	 */
	public static void setCallbackModeActive(Context ctx, boolean on) {
		// On stores the current uptime in milliseconds and off stores "0". That stamp reads as not
		// waiting once the device has been up longer than the window.
		setStringPreference(ctx, CALLBACK_MODE_ACTIVATION_STAMP, String.valueOf(on?SystemClock
				.elapsedRealtime(): 0));
	}

	/**
	 * Register call time as a start of call through process
	 * @param ctx Context
	 */
	public static void setCallthroughModeActive(Context ctx, boolean on) {
		// Same encoding as the callback stamp, read by isWaitingForCallthrough.
		setStringPreference(ctx, CALLTHROUGH_MODE_ACTIVATION_STAMP, String.valueOf(on ?
				SystemClock.elapsedRealtime() : 0));
	}

	/**
	 * Stores destination number in preferences
	 * @param ctx Context
	 * @param phone Destination phone number
	 */
	public static void setCallDestNumber(Context ctx, String phone) {
		setStringPreference(ctx, CALLBACK_MODE_DESTINATION_NUMBER, phone);
	}

	/**
	 * Stores number of callback gateway
	 * @param ctx Context
	 * @param phone Gateway phone number
	 */
	public static void setCallbackIncomingNumber(Context ctx, String phone) {
		setStringPreference(ctx, CALLBACK_MODE_INCOMING_NUMBER, phone);
	}

	public static String getCallbackIncomingNumber(Context ctx) {
		return getStringPreference(ctx, CALLBACK_MODE_INCOMING_NUMBER);
	}

	public static String getCallDestinationNumber(Context ctx) {
		return getStringPreference(ctx, CALLBACK_MODE_DESTINATION_NUMBER);
	}

	public static void setCallthroughGatewayNumber(Context ctx, String phone) {
		setStringPreference(ctx, CALLTHROUGH_MODE_GATEWAY_NUMBER, phone);
	}

	public static String getCallthroughGatewayNumber(Context ctx) {
		return getStringPreference(ctx, CALLTHROUGH_MODE_GATEWAY_NUMBER);
	}
}
