/*
 * Asks the server to start password recovery for the account id in the request, and returns the
 * server's code and message in the bundle under ResponseCode and ResponseMessage.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

public class ForgotPassword extends BeldenixOperation {

	public static final String ID = "id";

	public static int OPCODE;

	private static final String URL_TELECOMAX_METHOD = "recoveryPassword";

	public @SuppressWarnings("unused")
	class Response extends GenericService2Response {

		/**
		 * Left empty so that an error reply does not throw; the caller reads the code and
		 * description instead.
		 */
		@Override
		protected void checkErrors(Context context)
				throws CustomRequestException, DataException,
				ConnectionException {

		}
	}

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {

		// Sends the id and the site id with the SESSIONLESS and IGNORESESSION options.
		Response response = requestAndCacheBeldenixCABAPI(context, Response.class,
				URL_TELECOMAX_METHOD, request.getString(ID), getSiteId(context),
				SESSIONLESS, IGNORESESSION);

		Bundle data = new Bundle();

		data.putInt("ResponseCode", response.code);

		data.putString("ResponseMessage", response.desc);

		return data;

	}
}
