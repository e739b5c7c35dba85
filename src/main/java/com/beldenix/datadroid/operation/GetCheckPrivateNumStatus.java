/*
 * Polls the remote "getTrheadStatus" method for the thread id in the request until the reported
 * status stops being in progress or a call fails, sleeping five seconds between calls. Each poll
 * goes through requestAndCacheBeldenixCABAPI, so the latest response is also cached. decodeStatus
 * maps the raw status text to PrivateNumCheckStatus, and Response.isComplete uses that mapping to
 * end the loop. A successful final response becomes a Bundle holding the message, code, status,
 * number and DID id; a failed one becomes a PrivateCheckException.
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
 * Method retrieves current Private Call Number Status Check from telecomax
 */
public class GetCheckPrivateNumStatus extends BeldenixOperation {

    public static int OPCODE;

    public static final String URL_TELECOMAX_METHOD = "getTrheadStatus";

    public static final String PRIVATE_CALL_NUMBER = "privateCallNumber";
    public static final String PRIVATE_CALL_STATUS = "privateCallStatus";
    public static final String PRIVATE_CALL_DID_ID = "privateCallDidId";

    /**
     * "start" and "call" map to IN_PROGRESS and "incoming" maps to OK. Null or any other text,
     * including different letter case such as "Start", maps to FAIL.
     */
    public static PrivateNumCheckStatus decodeStatus(String status) {

        PrivateNumCheckStatus privateNumCheckStatus = PrivateNumCheckStatus.FAIL;
        if(status != null) {
            if (status.equals("start")) {
                privateNumCheckStatus = PrivateNumCheckStatus.IN_PROGRESS;
            } else if (status.equals("call")) {
                privateNumCheckStatus = PrivateNumCheckStatus.IN_PROGRESS;
            } else if (status.equals("incoming")) {
                privateNumCheckStatus = PrivateNumCheckStatus.OK;
            }
        }
        return privateNumCheckStatus;
    }

    @Override
    public Bundle execute(Context ctx, Request request) throws ConnectionException, DataException, CustomRequestException {

        L.d("%s start", URL_TELECOMAX_METHOD);

        Response response;
        boolean isComplete = false;

        do {
            response = requestAndCacheBeldenixCABAPI(ctx,
                                                    Response.class,
                                                    URL_TELECOMAX_METHOD,
                                                    request.getString("threadId"));

            // A failed response skips the sleep, and the loop condition then stops polling at
            // once.
            if(response.isSuccessResponse()) {
                if(response.isComplete()) {
                    isComplete = true;
                }
                else {
                    // sleep 5 seconds
                    try {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException ie) {
                        // An interrupt ends polling early, and the last response was a success, so
                        // the bundle below carries whatever status it held, possibly still in
                        // progress.
                        break;
                    }
                }
            }


        } while(!isComplete && response.isSuccessResponse());

        if (response.isSuccessResponse()) {

            L.d("%s result", URL_TELECOMAX_METHOD);

            Bundle b = new Bundle();
            b.putString("ResponseMessage", response.desc);
            b.putInt("ResponseCode", response.code);
            b.putString(PRIVATE_CALL_STATUS, response.info.status);
            b.putString(PRIVATE_CALL_NUMBER, response.info.number);
            b.putString(PRIVATE_CALL_DID_ID, response.info.did_id);
            return b;
        } else {
            throw new CallCheckPrivatNumFromCall.PrivateCheckException(response.desc);
        }
    }

    public class Response extends GenericService2Response {
        Info info;

        boolean isComplete() {
            // A null info counts as not complete, so a successful response without info keeps the
            // loop polling. OK and FAIL both end it.
            return info != null && (decodeStatus(info.status) != PrivateNumCheckStatus.IN_PROGRESS);
        }

        public class Info {
            String did_id;
            String number;
            String status;
        }
    }

    public enum PrivateNumCheckStatus {
        OK,
        IN_PROGRESS,
        FAIL
    }
}
