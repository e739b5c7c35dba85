/*
 * Handles an incoming push payload: it checks that the push targets the stored user, drops repeats
 * by push_queue_id, and hands each payload key listed in BeldenixRequestFactory.names to a fresh
 * injected instance of the mapped operation through onPushData. lastKnownPushIds is static, so
 * duplicate tracking is shared by all instances for the life of the process.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.BeldenixApplication;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class IncomingPushMessage extends BeldenixOperation {

	public static String DATA = "DATA";
	public static int OPCODE;

	/**
	 * Insertion order makes the first element the oldest id, which the trimming loop relies on.
	 */
	static LinkedHashSet<String> lastKnownPushIds = new LinkedHashSet<String>();

	@Inject
	Injector injector;

	private static final int TRACKED_DUP_COUNT = 50;

	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("IncomingPushMessage");
		getAccountPreferences(context);

		Bundle bundle = (Bundle) request.getParcelable(DATA);
		if (bundle != null) {
			String userID = GetUserData.getAccountUserId(context);
			// With no stored user id the payload is ignored.
			if (userID != null) {
				final boolean verboseLoggingMode = BeldenixApplication.getPreferenceValue(context, R.string.preference_write_cabapi_logs, false);
				// debug
				if (verboseLoggingMode) {
					// In verbose mode every entry is read as a string and the map is logged as
					// JSON, with fixed fallback text if serialization throws.
					HashMap<String, String> pushMap = new HashMap<String, String>();
					for (String k : bundle.keySet()) {
						pushMap.put(k, bundle.getString(k));
					}
					String jsonValue = "(Error serializing params!)";
					try {
						jsonValue = jsonMarshaller().toJson(pushMap);

					} catch (Exception e) {
						L.e(e);
					}

					logApiCall(context, "@@@ " + jsonValue);
				}

				if (userID.equals(bundle.getString("targetUserID"))) {
					String pushId = bundle.getString("push_queue_id");
					if (TextUtils.isEmpty(pushId)) {
						if (verboseLoggingMode) {
							logApiCall(context, "@@@ no valid push_queue_id found");
						}
						return null;
					}
					// A repeated id is still moved to the newest position below but is not
					// dispatched again.
					boolean duplicate = lastKnownPushIds.contains(pushId);

					if (duplicate && verboseLoggingMode) {
						logApiCall(context, "@@@ duplicate " + pushId);
					}
					lastKnownPushIds.remove(pushId);
					lastKnownPushIds.add(pushId);
					// Drops the oldest ids until at most 50 remain, e.g. 51 entries lose exactly
					// the first one.
					while (lastKnownPushIds.size() > TRACKED_DUP_COUNT) {
						Iterator<String> it = lastKnownPushIds.iterator();
						it.next();
						it.remove();
					}

					if (!duplicate) {
						// Each registered key gets a new operation built by its no-argument
						// constructor; a failed instantiation is only logged and the remaining
						// keys are still processed.
						for (String key : bundle.keySet()) {
							if (BeldenixRequestFactory.names.containsKey(key)) {

								try {
									BeldenixOperation op = BeldenixRequestFactory.names.get(key).newInstance();
									injector.injectMembers(op);
									String updateData = bundle.getString(key);
									if (verboseLoggingMode) {
										logApiCall(context, "@== " + key + "\n" + updateData);
									}
									op.onPushData(context, updateData);

								} catch (InstantiationException e) {
									L.e(e);
								} catch (IllegalAccessException e) {
									L.e(e);
								}
							}
						}
					}

				}
			}
		}

		return null;
	}
}
