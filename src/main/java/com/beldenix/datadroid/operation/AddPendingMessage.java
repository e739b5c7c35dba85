/*
 * Sends the addPendingMessage API call with two fixed arguments, a timestamp string and a text,
 * through requestAndCacheBeldenixCABAPI. It logs start and end and returns null instead of a
 * result bundle.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

public class AddPendingMessage extends BeldenixOperation {

	public static final String URL_TELECOMAX_METHOD = "addPendingMessage";
	public static int OPCODE;

	@Override public Bundle execute(Context context, Request request) throws
			ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		// The call is made only for its side effect, and the parsed response is not put into any
		// bundle.
		GenericService2Response response = requestAndCacheBeldenixCABAPI(context, GenericService2Response
						.class, URL_TELECOMAX_METHOD,
				"2014-01-01 00:00:00",
				"Text message"
		);

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
