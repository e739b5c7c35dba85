/*
 * Registers the device's Google push token as a push channel with the service. Two preferences
 * track the state: the latest token received and the token last registered. isRegistered compares
 * the two, and clear resets both. execute uses the token from the request, or falls back to the
 * latest one. If that token differs from the registered one, it lists the current channels and
 * calls the add method only when the token is not already listed.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

import java.util.HashMap;

public class RegisterGCM  extends BeldenixOperation {

	public static int OPCODE;
	
	private static final String PUSH_GOOGLE_ID_REGISTERED = " PUSH_GOOGLE_ID_REGISTERED";
	private static final String PUSH_GOOGLE_ID_LATEST = " PUSH_GOOGLE_ID_LATEST";

	public static final String TOKEN = "TOKEN";

	public static final String URL_TELECOMAX_GET_CHANNELS_METHOD = "getListCurrentPushChannel";
	public static final String URL_TELECOMAX_METHOD = "addPushChannel";
	private static final String PUSH_PROVIDER_GOOGLE = "google";

	public RegisterGCM() {
		super();
	}

	public static String registeredtGcmId(Context c) {
		return getStringPreference(c, PUSH_GOOGLE_ID_REGISTERED);
	}
	
	public static String latestGcmId(Context c) {
		return getStringPreference(c, PUSH_GOOGLE_ID_LATEST);
	}
	
	/**
	 * Returns true only when both tokens are stored and equal; if either is missing, it returns
	 * false.
	 */
	public static boolean isRegistered(Context c) {
		String reg = registeredtGcmId(c);
		String lat = latestGcmId(c);
		
		if (reg != null && lat != null) {
			return lat.equals(reg);			
		}
		
		return false;
	}
	
	/**
	 * After this, isRegistered returns false and the next execute checks the channels again.
	 */
	public static void clear(Context c) {
		setStringPreference(c, PUSH_GOOGLE_ID_REGISTERED, null);
		setStringPreference(c, PUSH_GOOGLE_ID_LATEST, null);
	}
	
	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {

		L.d("%s start", URL_TELECOMAX_METHOD);
		// A token from the request is saved as the latest before registration is tried, so a later
		// run without a token can still retry it.
		String googleId = request.getString(TOKEN);
		if (googleId != null) {
			setStringPreference(context, PUSH_GOOGLE_ID_LATEST, googleId);
		} else {
			googleId = getStringPreference(context, PUSH_GOOGLE_ID_LATEST);
		}
		String registeredId = registeredtGcmId(context);
		// When the token already matches the registered one, no network call is made.
		if (registeredId == null || !googleId.equals(registeredId)) {
			boolean registered = false;
			Response channels = requestBeldenixCABAPI(context, Response.class,
					URL_TELECOMAX_GET_CHANNELS_METHOD, new Object[0]);
			// Channel keys take the form provider.token, so token abc is looked up as
			// "google.abc". A token already on the list counts as registered without calling the
			// add method.
			if (channels.info.containsKey(PUSH_PROVIDER_GOOGLE + "." + googleId)) {
				registered = true;
			} else {
				GenericService2Response response = requestBeldenixCABAPI(context,
						GenericService2Response.class, URL_TELECOMAX_METHOD,
						new Object[] {PUSH_PROVIDER_GOOGLE, googleId, getBeldenixDeviceUUID(context)});
				
				if (response.isSuccessResponse()) {
					registered = true;
				} else {
					throw new DataException("Unexpected " + URL_TELECOMAX_METHOD + " response");
				}
			} 
			
			// The registered preference changes only after a success, which keeps isRegistered
			// false after a failed add.
			if (registered)
				setStringPreference(context, PUSH_GOOGLE_ID_REGISTERED, googleId);
		}	
		
		L.d("%s %s", URL_TELECOMAX_METHOD, googleId);
		
		return null;
	}

	public class Response extends GenericService2Response {
		HashMap<String, Channel> info;
		
		public class Channel {
			String type_channel;
			String uid_channel;
			String phone;
			String date_add;
		}
	}
}
