/*
 * Service side of the request flow: it maps a request type to a new operation through
 * BeldenixRequestFactory.types, injects the operation's members with RoboGuice, and writes
 * exceptions into result bundles under keys that BeldenixRequestHandler and BeldenixRequestManager
 * read back. Data exceptions are also logged and reported to Mint.
 */
package com.beldenix.datadroid;

import android.os.Bundle;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.beldenix.logging.L;
import com.splunk.mint.Mint;

import roboguice.RoboGuice;

public class BeldenixRequestService extends RequestService {


    /**
     * Any exception during lookup or instantiation is logged with the type and turns into null.
     */
    public static Operation getOperationInstanceForType(int requestType) {
        try {
            return BeldenixRequestFactory.types.get(requestType).newInstance();
        } catch (Exception e) {
            L.e("Can't instantiate request type %d. %s", requestType, e.getMessage());
            return null;
        }
    }


    /**
     * Builds an instance only to read its class name; an unmapped type yields a marker string
     * containing the number.
     */
    public static String getOperationNameForType(int requestType) {
        Operation op = getOperationInstanceForType(requestType);
        return op == null ? String.format("!!UNKNOWN TYPE %d!!", requestType) : op.getClass().getSimpleName();
    }

    /**
     * Injection fills the operation's injected fields before it runs; a null operation is returned
     * unchanged.
     */
    @Override
    public Operation getOperationForType(int requestType) {
        Operation op = getOperationInstanceForType(requestType);
        if (op != null) RoboGuice.getInjector(getApplicationContext()).injectMembers(op);
        return op;
    }

    @Override
    protected void onDataRequestException(Request request, Exception e) {
        super.onDataRequestException(request, e);
        L.e(e);
        Mint.logException(e);
    }

    @Override
    protected Bundle onCustomRequestException(Request request, CustomRequestException e) {


        Bundle rc = super.onCustomRequestException(request, e);
        // The superclass may return null, so a fresh bundle ensures the exception is always
        // stored.
        if (rc == null) rc = new Bundle();
        // BeldenixRequestHandler.getRequestException reads this key.
        rc.putSerializable("customException", e);

        return rc;
    }


    @Override
    protected void onSendResultWithException(Bundle data, Exception exception) {
        super.onSendResultWithException(data, exception);
        // BeldenixRequestManager.restoreRequestException reads this key.
        data.putSerializable("BeldenixOperationException", exception);
    }

}
