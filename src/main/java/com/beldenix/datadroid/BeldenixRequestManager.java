/*
 * Process-wide DataDroid request manager bound to BeldenixRequestService. It puts the exception
 * the service stored in a result bundle back onto the request, and summarises the manager's active
 * requests into one progress state for the UI.
 */
package com.beldenix.datadroid;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.beldenix.datadroid.operation.PrepareCall;

import javax.inject.Singleton;

@Singleton
public final class BeldenixRequestManager extends RequestManager {

    private static BeldenixRequestManager sInstance;

    private BeldenixRequestManager(Context context) {
        super(context, BeldenixRequestService.class);
    }

    /**
     * Created lazily under the class lock; the context from the first call is kept, and contexts
     * passed later are ignored.
     */
    public static synchronized BeldenixRequestManager from(Context context) {
        if (sInstance == null) {
            sInstance = new BeldenixRequestManager(context);
        }
        return sInstance;
    }

    @Override
    protected void restoreRequestException(Request request, Bundle data) {
        super.restoreRequestException(request, data);
        // Replaces the exception restored by the superclass with the one BeldenixRequestService
        // stored under this key.
        if (data.containsKey("BeldenixOperationException")) {
            request.exception = (Exception) data.getSerializable("BeldenixOperationException");
        }

    }

    public enum ProgressState {IDLE, VISIBLE, LOCKING}

    /**
     * PrepareCall requests in evaluate mode and invisible requests are skipped; any remaining
     * blocking request gives LOCKING, any other remaining request gives VISIBLE, and none gives
     * IDLE. One invisible plus one non-blocking request yields VISIBLE.
     */
    public ProgressState getProgressStatus() {
        boolean idle = true;
        boolean lock = false;


        for (Request request : activeRequests()) {
            if (request.isOfType(PrepareCall.OPCODE) && request.getBoolean("evaluate_mode")
            || BeldenixRequestFactory.isInvisible(request)) continue;

            if (BeldenixRequestFactory.isBlocking(request)) {
                lock = true;
            }
            idle = false;
        }

        if (idle) {
            return ProgressState.IDLE;
        } else if (lock) {
            return ProgressState.LOCKING;
        } else {
            return ProgressState.VISIBLE;
        }
    }
}
