/*
 * Offers retry or cancel for the requests held by the target request handler after a communication
 * error. Retry re-enqueues the pending requests and cancel drops them. In debug mode, a third
 * button opens DebugActivity with the name and stack-trace text of each pending request.
 */
package com.beldenix.fragments.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.BeldenixApplication;
import com.beldenix.activity.DebugActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.service.RequestErrorRetryCancelHandler;

import java.util.ArrayList;

public class ErrorHandlerDialogFragment extends BeldenixAlertDialogFragment {
    BeldenixRequestHandler requestHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestHandler = getTargetRequestHandler();
        // Without a handler there is nothing to retry, so the dialog dismisses itself. The button
        // handlers below use the handler without a null check.
        if (this.requestHandler == null) {
            dismiss();
        }
        setCancelable(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.oups_unexpected_error_occured);
        setMessage(R.string.communication_error);
        setNegativeText(R.string.cancel);
        // The debug button is added only while the app-wide DEBUG_MODE flag is set.
        if (BeldenixApplication.DEBUG_MODE) {
            setNeutralText(R.string.debug);
        }
        setPositiveText(R.string.retry);
    }

    @Override
    protected void onPositiveResult() {
        super.onPositiveResult();
        this.requestHandler.enqueuePendingRequests();
    }

    @Override
    protected void onNegativeResult() {
        super.onNegativeResult();
        this.requestHandler.cancelPendingRequests();
    }

    @Override
    protected void onNeutralResult() {
        super.onNeutralResult();
        ArrayList<String> val = new ArrayList<>();
        // The list alternates entries, a request name followed by its stack-trace string, so it
        // holds two items per pending request.
        for (Request req : this.requestHandler.getPendingRequests()) {
            val.add(req.getName());
            val.add(RequestErrorRetryCancelHandler.getStringFromStackTrace(req.exception));
        }
        Intent intent = new Intent(this.context, DebugActivity.class);
        intent.putStringArrayListExtra("DebugExceptions", val);
        this.context.startActivity(intent);
    }
}
