/*
 * Updates a DID's forwarding rules on the server from a JSON Rules object in the request, skipping
 * the call when that JSON matches what is cached for the rules id. When the call is made, a null
 * or failed response becomes ForwardRulesException, and on success the returned forward_rules are
 * cached under the same key. An optional didName is then applied through an enclosed setNameDid
 * request, and null is returned.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;

/**
 * Telecomax method <code>setForwRules</code> Set forward rules by DID
 */
public class SetForwRules extends GetForwRules {
	public static final String RULES = "rules";
	public static int OPCODE;

	protected static final String URL_TELECOMAX_METHOD = "setForwRules";

	public SetForwRules() {
		super();
	}

	public class ForwardRulesException extends CustomRequestException {
		public ForwardRulesException(String detailMessage) {
			super(detailMessage);
		}
	}

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		// The raw request JSON is kept as a string because the change check below compares it
		// textually with the cached value, so a difference in field order or whitespace alone
		// counts as a change.
		GetForwRules.Rules rules = jsonMarshaller().fromJson(request.getString(RULES), GetForwRules.Rules.class);

		final VoiceRules vr = rules.getVoiceRules();
		// only send when the rules differ from the cached ones
		if (!getStringPreference(context, getForwardingRulesKey(rules.id)).equals(request.getString(RULES))) {
			// Boolean flags go out as 1 or 0. The response is checked for null and failure before
			// the cache is written, so a failed update leaves the old cached rules in place.
			Response res = requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD,
					  rules.id,
					  rules.did,
					  vr.forward_number_1,
					  vr.forward_number_2,
					  vr.forward_time_1,
					  vr.forward_time_2,
					  asBoolFlag(vr.full_forwarding) ? 1 : 0,
					  vr.full_forward_number,
					  asBoolFlag(vr.voice_mail) ? 1 : 0,
					  "yes",
					  vr.follow_droid_caller_id,
					  vr.show_real_caller_id);

			if (res == null) {
				throw new ForwardRulesException(context.getString(R.string.oups_unexpected_error_occured));
			}

			if(!res.isSuccessResponse()) {
				throw new ForwardRulesException(res.desc);
			}
			setJsonPreference(context, getForwardingRulesKey(rules.id), res.forward_rules);
		}

		// The optional DID name is applied whether or not the rules were resent.
		String didName = request.getString("didName");
		if (didName != null)
			executeEnclosed(context, BeldenixRequestFactory.setNameDid(rules.id, didName));

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
