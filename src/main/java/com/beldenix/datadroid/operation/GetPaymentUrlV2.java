/*
 * Requests a payment form and checkout for the current account user by passing the amount, the
 * method name and the success and fail URLs to the getPaymentUrlV2 API, and returns the whole
 * reply serialized as JSON under RESULT.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

public class GetPaymentUrlV2 extends BeldenixOperation {
    public static final String URL_TELECOMAX_METHOD = "getPaymentUrlV2";
    public static int OPCODE;
    
    /**
     * Counts as successful only when checkout_id is present; form, url and the min and max sums
     * are carried along unchecked.
     */
    public class Response extends GenericService2Response {
        public GetPaymentForm.PaymentForm form;
        public String checkout_id;
        public String url;
        public Float min_sum;
        public Float max_sum;
        @Override
        protected boolean isSuccessResponse() {
            return checkout_id != null;
        }
    }
    public static final String AMOUNT = "amount";
    public static final String REQUEST_METHOD = "request";
    public static final String SUCCESS_URL = "SUCCESS_URL";
    public static final String FAIL_URL = "FAIL_URL";
    
    public static final String RESULT = "RESULT";
    
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        L.d("%s start", URL_TELECOMAX_METHOD);
        
        final String methodName = request.getString(REQUEST_METHOD);
        double amount = request.getDouble(AMOUNT);
        final String sURL = request.getString(SUCCESS_URL);
        final String fURL = request.getString(FAIL_URL);
        
        String uid = getAccountUserId(context);
        
        Response r = requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD,
                uid, amount, methodName, sURL, fURL);
        
        L.d("%s result", URL_TELECOMAX_METHOD);
        
        final Bundle bundle = new Bundle();
        // The reply is serialized whether or not isSuccessResponse holds, so the receiver must
        // check checkout_id itself.
        bundle.putString(RESULT, toJson(r));
        return bundle;
    }
}
