/*
 * Alert dialog that shows a wait progress dialog whenever the request manager reports LOCKING and
 * hides it otherwise. It listens to requests only between onResume and onPause. Every request
 * callback just re-checks the manager's status, so new, finished, failed and cancelled requests
 * all update the wait dialog the same way. Creation fires a RoboGuice OnCreateEvent carrying the
 * hosting context.
 */
package com.beldenix.fragments.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.fragments.base.FrameContext;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.service.RequestErrorRetryCancelHandler;

import javax.inject.Inject;

import roboguice.context.event.OnCreateEvent;
import roboguice.event.EventManager;
import roboguice.inject.ContentView;

@ContentView(R.layout.alert_dialog_normal)
public class BeldenixRequestableAlertDialogFragment extends BeldenixAlertDialogFragment implements RequestManager.RequestListener {

    @Inject
    BeldenixRequestManager requestManager;

    @Inject
    BeldenixRequestHandler requestHandler;

    @Inject
    RequestErrorRetryCancelHandler requestErrorRetryCancelHandler;

    @Inject
    private EventManager eventManager;

    WaitProgressDialogFragment waitOperation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host context must be a FrameContext, or this cast throws ClassCastException.
        eventManager.fire(new OnCreateEvent<FrameContext>((FrameContext) getContext(), savedInstanceState));
        // One wait dialog per onCreate, shown and dismissed repeatedly by updateProgressState.
        waitOperation = new WaitProgressDialogFragment();
    }

    @Override
    public void onResume() {
        requestHandler.addRequestListner(this);
        // No callbacks arrive while paused, so this check picks up any status change that happened
        // in the meantime.
        updateProgressState();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        requestHandler.removeRequestListner(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closing this dialog also closes a wait dialog that is still up, so it is not left on
        // screen alone.
        if (waitOperation.isVisible()) {
            waitOperation.dismiss();
        }
    }

    @Override
    public void onNewRequest(Request request) {
        updateProgressState();
    }

    @Override
    public void onRequestFinished(Request request, Bundle data) {
        updateProgressState();
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        updateProgressState();
    }

    @Override
    public void onRequestDataError(Request request) {
        updateProgressState();
    }

    @Override
    public void onCancelRequest(Request request) {
        updateProgressState();
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        updateProgressState();
    }

    // Shows the wait dialog while the request manager is locking, hides it otherwise
    private void updateProgressState() {
        // The isVisible checks stop show or dismiss being called twice in a row when several
        // callbacks report the same status.
        switch (requestManager.getProgressStatus()) {
            case LOCKING:
                if (!waitOperation.isVisible()) {
                    waitOperation.show(getContext());
                }
                break;
            default:
                if (waitOperation.isVisible()) {
                    waitOperation.dismiss();
                }
                break;
        }
    }

}
