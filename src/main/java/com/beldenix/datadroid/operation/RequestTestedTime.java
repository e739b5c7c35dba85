/*
 * Calls requestTestedTime with no arguments and caches the response for later readers.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

/**
 * Operation RequestTestedTime - requests the tested time and caches the response.
 */
public class RequestTestedTime extends BeldenixOperation {
    public static int OPCODE;


    protected static final String URL_TELECOMAX_METHOD = "requestTestedTime";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        L.d("%s start", URL_TELECOMAX_METHOD);
        // The response is only cached and never inspected here, so execute always returns null.
        requestAndCacheBeldenixCABAPI(context, GenericService2Response.class, URL_TELECOMAX_METHOD);
        L.d("%s result", URL_TELECOMAX_METHOD);
        return null;
    }


}
