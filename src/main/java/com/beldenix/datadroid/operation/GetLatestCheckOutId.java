/*
 * Fetches the latest checkout ID from the account API and caches it; cached() returns it later, or
 * null when nothing is cached. GetPaymentForm passes this cached value as the argument of its own
 * request.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

public class GetLatestCheckOutId extends BeldenixOperation {

  public static int OPCODE;

  public static final String URL_TELECOMAX_METHOD = "getLatestCheckOutId";

  public class Response extends BeldenixOperation.GenericService2Response {
    String checkout_id;

    @Override
    protected boolean isSuccessResponse() {
      // Success means the response carried a checkout_id.
      return checkout_id !=null;
    }
  }

  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
    L.d("%s start", URL_TELECOMAX_METHOD);
    // Sent with no extra arguments; the result is kept only in the cache, and execute returns
    // null.
    requestAndCacheBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD);
    L.d("%s result", URL_TELECOMAX_METHOD);
    return null;
  }

  public static String cached(Context context) {
    Response response =
      (Response) getCachedResponse(context, Response.class);
    return response == null ? null : response.checkout_id;
  }
}
