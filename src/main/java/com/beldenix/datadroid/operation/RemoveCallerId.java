/*
 * Removes a caller id by its numeric id, then reloads the caller id list through an enclosed
 * request. A request without an id instead clears the last stored confirmation number.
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

/**
 * Operation RemoveCallerId - Remove the Caller ID with the list of allowed caller ids
 */
public class RemoveCallerId extends BeldenixOperation {
    public static int OPCODE;

    public static final String ID = "id";

    public static final String URL_TELECOMAX_METHOD = "removeCallerId";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        L.d("%s start", URL_TELECOMAX_METHOD);
        // The presence of the id key alone picks the branch; its value is read as a long.
        if(request.contains(ID)){
             requestBeldenixCABAPI(context, GenericDroidResponse.class, URL_TELECOMAX_METHOD, request.getLong(ID));
             executeEnclosed(context, BeldenixRequestFactory.getListDroidCallerId());
        }else{
            // Without an id, no API call is made and only the stored confirmation number is
            // cleared.
            VerifyConfirmationCode.setLastConfirmationNumber(context,null);
        }
        L.d("%s result", URL_TELECOMAX_METHOD);
        return null;
    }


}
