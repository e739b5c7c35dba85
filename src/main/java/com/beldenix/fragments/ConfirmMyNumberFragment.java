/*
 * Dialog for confirming one caller-ID phone number, found by the "phone" argument in
 * GetListDroidCallerId's cached list. The user can submit the SMS code with the positive button or
 * the keyboard action, resend the code, delete the number, or request a check call. Each action
 * enqueues a request, and the fragment reacts in onRequestFinished and onRequestCustomError.
 * checkConfirmed re-reads the cache on status refreshes and on OnDidsUpdateEvent, and dismisses
 * the dialog once the number is confirmed or no longer cached.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.DialogContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.operation.CallCheckNumber;
import com.beldenix.datadroid.operation.GetListDroidCallerId;
import com.beldenix.datadroid.operation.RemoveCallerId;
import com.beldenix.datadroid.operation.SendConfirmationCode;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.fragments.base.BeldenixInlineDialogFragment;
import com.beldenix.util.Validator;

import javax.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

@DialogContentView(R.layout.dialog_confirm_number)
public class ConfirmMyNumberFragment extends BeldenixInlineDialogFragment {
    /**
     * The cached entry for this number. It is replaced by a fresh cache lookup at each
     * confirmation check, and null means the number is gone.
     */
    GetListDroidCallerId.CallerId cid = null;
    @InjectView(R.id.code)
    AppCompatEditText code;

    @InjectView(R.id.delete)
    Button delete;

    @InjectView(R.id.resend)
    Button resend;

    @InjectView(R.id.call)
    Button call;

    @InjectView(R.id.waitcall)
    ViewGroup waitcall;

    @Inject
    MainActivity mainActivity;

    @Inject
    BeldenixRequestManager requestManager;

    /**
     * The check-call request still running for this number, or null. Its presence swaps the call
     * button for the waiting view.
     */
    Request callrequest = null;

    public ConfirmMyNumberFragment() {
        setPositiveText(R.string.ok);
        setNegativeText(R.string.cancel);
    }

    @Override
    protected void onPositiveResult() {
        // An empty code sends no request and shows a toast naming the number instead.
        if (!TextUtils.isEmpty(code.getText())) {
            requestHandler.enqueuRequest(BeldenixRequestFactory.verifyConfirmationCode(code.getText().toString()));
        } else {
            Toast.makeText(getContext(),getString(R.string.enter_confirmation_code, "+" + cid.getPhoneNumber()), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onResume() {
        // The dialog registers on the activity's handler because the check call is enqueued there,
        // not on requestHandler. It unregisters in onPause.
        mainActivity.getRequestHandler().addRequestListner(this);
        super.onResume();
        callrequest = null;
        // Picks up a check call for the same number that is still running from an earlier visit,
        // so the waiting view comes back. The phone string in the request must equal cid's number
        // exactly.
        for (Request r : requestManager.activeRequests()) {
            if (r.isOfType(CallCheckNumber.OPCODE)) {
                if (cid != null && r.getString("phone").equals(cid.getPhoneNumber())) {
                    callrequest = r;
                }
            }
        }
        updateCallStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.getRequestHandler().removeRequestListner(this);
    }

    private void updateCallStatus() {
        if (callrequest == null) {
            call.setVisibility(View.VISIBLE);
            waitcall.setVisibility(View.GONE);
        } else {
            call.setVisibility(View.GONE);
            waitcall.setVisibility(View.VISIBLE);
        }
        // The status refresh also runs the confirmation check, so it can dismiss the dialog.
        checkConfirmed(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String phonenum = getArguments().getString("phone");
        // The first lookup uses the numbersOnly form of the argument; later lookups use
        // cid.getPhoneNumber() directly.
        cid = (GetListDroidCallerId.CallerId) GetListDroidCallerId.cachedCallerIds(getContext())
                .get(Validator.numbersOnly(phonenum));

        // A number that is not in the cache closes the dialog at once.
        if (cid == null) {
            dismiss();
            return;
        }

        setMessage(R.string.sms_confirmation_code);
        setTitle("+" + cid.getPhoneNumber());


        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestHandler.enqueuRequest(BeldenixRequestFactory.removeCallerId(cid.getId()));
            }
        });


        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestHandler.enqueuRequest(BeldenixRequestFactory.sendConfirmationCode(cid.getPhoneNumber()));
            }
        });

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a check call is pending, further taps do nothing, so only one call runs
                // per number.
                if (callrequest == null) {
                    callrequest = BeldenixRequestFactory.callCheckNumber(cid.getPhoneNumber());
                    mainActivity.getRequestHandler().enqueuRequest(callrequest);
                    updateCallStatus();
                }
            }
        });

        bindDoneEvent(code);

    }

    void onKeyboardAction(@Observes OnKeyboardAction action) {
        onPositiveResult();
    }


    /**
     * Has a side effect: it replaces cid with the current cache entry, which can set cid to null
     * if the number was removed.
     */
    private boolean isConfirmed() {
        // cid is null once the caller id is no longer cached
        if (cid == null) {
            return false;
        }
        cid = (GetListDroidCallerId.CallerId) GetListDroidCallerId.cachedCallerIds(getContext())
                .get(cid.getPhoneNumber());
        return cid != null && cid.isConfirmed();
    }

    /**
     * Runs on every OnDidsUpdateEvent and is also called directly with null. A confirmed number
     * gets a toast, the keyboard is hidden and the dialog closes; a number that has vanished
     * closes the dialog without a toast.
     */
    private void checkConfirmed(@Observes OnDidsUpdateEvent didsUpdateEvent) {
        if(isConfirmed()){
            cid = (GetListDroidCallerId.CallerId) GetListDroidCallerId.cachedCallerIds(getContext())
                    .get(cid.getPhoneNumber());
        }

        if (cid != null && cid.isConfirmed()) {
            Toast.makeText(getContext(), getString(R.string.phone_confirmed), Toast.LENGTH_LONG).show();
            hideKeyboard();
            dismiss();
        }
        if (cid == null) {
            dismiss();
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        // When the tracked check call ends, the call button comes back. The toast shows the
        // confirmed text if the cache now says confirmed, and otherwise the server's
        // "ResponseMessage".
        if(request.equals(callrequest)){
            callrequest = null;
            updateCallStatus();
            String message = isConfirmed() ? getString(R.string.phone_confirmed) : resultData.getString("ResponseMessage");
            Toast.makeText(getContext(),message, Toast.LENGTH_LONG).show();
        }

        if(request.isOfType(SendConfirmationCode.OPCODE)){
            Toast.makeText(getContext(), R.string.confirmation_was_sent, Toast.LENGTH_LONG).show();
            // Sending a code or removing the number fires a global update event. This dialog also
            // observes it through checkConfirmed.
            fireGlobal(new OnDidsUpdateEvent());
        }
        if(request.isOfType(RemoveCallerId.OPCODE)){
            fireGlobal(new OnDidsUpdateEvent());
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        super.onRequestCustomError(request, resultData);
        // A failed check call also clears the waiting state. Any request's CustomRequestException
        // message is then shown as a toast.
        if(request.equals(callrequest)){
            callrequest = null;
            updateCallStatus();
        }
        Exception ex = BeldenixRequestHandler.getRequestException(resultData);
        if(ex instanceof CustomRequestException){
            Toast.makeText(getContext(), ex.getLocalizedMessage(),Toast.LENGTH_LONG).show();
        }
    }
}
