/*
 * Sends a DID id and a phone number to the callCheckPrivatNumFromCall server method and returns
 * the thread id it answers with. On success it chains the private-number status request for that
 * thread and then the DID list request, inside the same run. The answer is cached, so cached() can
 * read the last thread back without a request.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;

import java.util.List;

public class CallCheckPrivatNumFromCall extends BeldenixOperation {
	public static final String URL_TELECOMAX_METHOD = "callCheckPrivatNumFromCall";
	public static int OPCODE;

	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String DID_ID = "didId";
	public static final String THREAD_ID = "threadId";

	public static class PrivateCheckException extends CustomRequestException {
		public PrivateCheckException(String desc) {
			super(desc);
		}
	}

	public class Response extends GenericService2Response {
		String thread;
	}

	/**
	 * Null when no answer is cached; otherwise the thread of the last cached response.
	 */
	public static String cached(Context context) {
		CallCheckPrivatNumFromCall.Response response=CallCheckPrivatNumFromCall.getCachedResponse(context,CallCheckPrivatNumFromCall.Response.class);
		if (response!=null) return response.thread;
		return null;
	}
	

	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		// Arguments go in the order DID id, then phone number; the answer is stored in the cache
		// that cached() reads.
		Response response=requestAndCacheBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD,request.getString(DID_ID),request.getString(PHONE_NUMBER));
		L.d("%s result", URL_TELECOMAX_METHOD);
			
		Bundle resultBundle=new Bundle();
		if (response.isSuccessResponse()) {
			resultBundle.putString("ResponseMessage", response.desc);
			resultBundle.putInt("ResponseCode", response.code);
			resultBundle.putString(THREAD_ID, response.thread);
			
			// The status request's bundle is merged in, so any key it shares with the three above
			// replaces their value.
			resultBundle.putAll(executeEnclosed(context, BeldenixRequestFactory.getCheckPrivateNumStatus(response.thread)));

			Request requests=BeldenixRequestFactory.getDIDs();
			// Its result bundle is not kept; only running it matters here.
			executeEnclosed(context, requests);
		} else {
			// A failed answer gives no bundle: the server's description becomes the exception
			// message.
			throw new PrivateCheckException(response.desc);
		}
		return resultBundle;
	}

	
}
