/*
 * Releases a DID by id through the releaseDid API call and then refreshes the DID list through an
 * enclosed getDIDs request. The method returns null and passes no result to the caller.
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
 * Operation ReleaseDid Releases the DID of Customer.
 */
public class ReleaseDid extends BeldenixOperation {
    public static int OPCODE;

    public static final String DID_ID = "id";

    protected static final String URL_TELECOMAX_METHOD = "releaseDid";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        L.d("%s start", URL_TELECOMAX_METHOD);
        // The response is not inspected, so the DID list refresh runs whenever this call does not
        // throw.
        requestBeldenixCABAPI(context, GenericService2Response.class, "releaseDid", request.getString(DID_ID),null);
        executeEnclosed(context, BeldenixRequestFactory.getDIDs());
        L.d("%s result", URL_TELECOMAX_METHOD);
        return null;
    }


}
