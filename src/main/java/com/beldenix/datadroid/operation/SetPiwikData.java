/*
 * Forwards install-referral tracking data, obtained through getRefferal, to the server's
 * setPiwikData method. The call is made only when both the campaign and visitor values are
 * non-empty; otherwise nothing is sent. The response is ignored, and null is returned.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;
import com.beldenix.service.receivers.BeldenixInstallReffererReceiver;

public class SetPiwikData extends BeldenixOperation {
	public static int OPCODE;

	public static final String URL_TELECOMAX_METHOD = "setPiwikData";

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		BeldenixInstallReffererReceiver.RefferalInfo ref = getRefferal(context);

		if( !TextUtils.isEmpty(ref.getPk_campaign()) && !TextUtils.isEmpty(ref.getPk_visitor()) ) {
			// Visitor goes first and campaign second, the reverse of the order in the check above.
			requestBeldenixCABAPI(context, GenericService2Response.class,
					URL_TELECOMAX_METHOD,
					ref.getPk_visitor(),
					ref.getPk_campaign()
			);
		}

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
