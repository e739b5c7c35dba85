/*
 * Calls sendPrivatNumInstall with the current account login. When the call succeeds, the email
 * from the response is returned in the bundle under EMAIL.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

public class SendPrivatNumInstall extends BeldenixOperation {
    public static int OPCODE;

    public static final String EMAIL = "email";

    protected static final String URL_TELECOMAX_METHOD = "sendPrivatNumInstall";

    /**
     * Carries the email address the server reports for the call.
     */
    public class Response extends BeldenixOperation.GenericService2Response {
        String email;
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        L.d("%s start", URL_TELECOMAX_METHOD);
        Bundle retval = new Bundle();

        Response response = requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, getAccountLogin(context));
        // On failure the bundle comes back empty, so callers must check for the EMAIL key.
        if(response.isSuccessResponse()){
            retval.putString(EMAIL,response.email);
        }

        L.d("%s result", URL_TELECOMAX_METHOD);
        return retval;
    }


}
