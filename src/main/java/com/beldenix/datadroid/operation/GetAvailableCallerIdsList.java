/*
 * Fetches the caller IDs the account may present, caches the reply, and then serves them from that
 * cache through static helpers. callerIDs merges each cached caller ID with the DID of the same
 * normalized number, copies that DID's name and type, and sorts the result; every finder and
 * getCallerId rebuilds this list on each call. The selected caller ID is stored as its id string
 * in a string preference. A push of new data fires OnDidsUpdateEvent.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.logging.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class GetAvailableCallerIdsList extends BeldenixOperation {

	public static class CallerID extends DID {
		public String id;
		public String confirm;
		public String caller;
		private Type type = Type.EMPTY_LINE;

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getNumber() {
			// A missing caller number yields an empty string, so comparisons with DID numbers
			// fail.
			if (caller == null) {
				return "";
			}

			// Keeps only digits behind a single '+', so "1 (415) 555-0123" becomes "+14155550123".
			return "+" + caller.replaceAll("[^0-9]", "");
		}

		public String getCaller() {
			return caller;
		}

		public String transformPhoneNumber(String number) {
			if (number == null) {
				return null;
			}

			// Trims the number and strips one leading '+'. With id "42" and number "+15551234",
			// the result is the fixed digit prefix, then "2" (the id length), then "42", then
			// "15551234". With a null id, the trimmed number comes back alone.
			number = number.trim().replaceFirst("^\\+", "");
			if (getId() == null) {
				return number;
			}
			return String.format("%s%s%s%s", "213231237", getId().length(),
					getId(), number);
		}

		public boolean isConfirmed() {
			// A caller ID without a confirm flag counts as confirmed.
			return confirm == null || asYesNoFlag(confirm);
		}

		public void setConfirmed(Boolean confirmed) {
			confirm = yesNo(confirmed);
		}

		@Override
		public Type getType() {
			return type;
		}

		public void setType(Type type) {
			this.type = type;
		}
	}

	public class Response extends GenericService2Response {
		HashMap<String, CallerID> callers;
	}

	public static int OPCODE;

	public static final String URL_TELECOMAX_METHOD = "getAwailableCallerIdsList";

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {

		L.d("%s start", URL_TELECOMAX_METHOD);
		requestAndCacheBeldenixCABAPI(context,
				Response.class, URL_TELECOMAX_METHOD);
		L.d("%s result", URL_TELECOMAX_METHOD);

		return null;

	}

	private static String CURRENT_DID_CALLER_ID = "currentDidCallerId";

	@Override
	protected void onPushData(Context context, String data) {
		super.onPushData(context, data);
		fireGlobalEvent(new OnDidsUpdateEvent());
	}

	public static ArrayList<CallerID> callerIDs(Context context) {
		ArrayList<CallerID> items = new ArrayList<GetAvailableCallerIdsList.CallerID>();
		Response cachedResponse = getCachedResponse(context, Response.class);
		if (cachedResponse != null) {
			// Maps each DID by its number; when two DIDs share a number, the later one wins.
			HashMap<String, DID> dids = new HashMap<String, DID>();
			for (DID did : GetDIDs.all(context)) {
				dids.put(did.getNumber(), did);
			}

			for (CallerID callerID : cachedResponse.callers.values()) {
				// Entries with id "0" are never listed.
				if (callerID.id.equals("0")) {
					continue;
				}
				items.add(callerID);
				if (dids.containsKey(callerID.getNumber())) {
					DID did = dids.get(callerID.getNumber());
					if (did != null) {
						callerID.name = did.name;
						callerID.setType(did.getType());
					}
				}
			}

			// Sorting uses the DID comparator; when nothing is cached, the method returns an empty
			// list.
			Collections.sort(items, DID.getComparator());
		}

		return items;
	}

	public static ArrayList<CallerID> confirmedCallerIDs(Context context) {
		ArrayList<CallerID> items = new ArrayList<GetAvailableCallerIdsList.CallerID>();
		for (CallerID callerID : callerIDs(context)) {
			if (callerID.isConfirmed()) {
				items.add(callerID);
			}
		}
		return items;
	}

	public static CallerID findCallerIdForDID(Context context, DID did) {
		if (did == null) {
			return null;
		}
		for (CallerID callerID : callerIDs(context)) {
			if (callerID.getNumber().equals(did.getNumber())) {
				return callerID;
			}
		}

		return null;
	}

	public static CallerID findCallerId(Context context, String callerId) {
		if (callerId == null) {
			return null;
		}
		for (CallerID callerId2 : callerIDs(context)) {
			if (callerId.equals(callerId2.getId())) {
				return callerId2;
			}
		}

		return null;
	}

	public static CallerID getCallerId(Context context) {
		String callerId = getStringPreference(context, CURRENT_DID_CALLER_ID);
		if (callerId == null) {
			return null;
		}

		for (CallerID callerID : callerIDs(context)) {
			if (callerID.getId().equals(callerId)) {
				return callerID;
			}
		}
		return null;
	}

	public static void setCallerId(Context context, CallerID callerID) {
		if (callerID == null) {
			// Storing null clears the selection, so getCallerId returns null afterwards.
			setStringPreference(context, CURRENT_DID_CALLER_ID, null);
		} else {
			setStringPreference(context, CURRENT_DID_CALLER_ID,
					callerID.getId());
		}
	}

}
