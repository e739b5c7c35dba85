/*
 * Shows a confirmation dialog offering to verify the pre-registration phone number by an incoming
 * call. On OK, it asks the target request handler to start that call-check request unless one is
 * already running, then closes.
 */
package com.beldenix.fragments.dialog;

import android.os.Bundle;
import android.view.View;

import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.operation.CallCheckNumber;
import com.beldenix.datadroid.operation.RegisterNewAccount;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.Validator;

public class CallApproveDialogFragment extends BeldenixAlertDialogFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setPositiveText(R.string.ok);
        setNegativeText(R.string.cancel);
        setTitle(R.string.approveByPhone);
        // The message shows the stored pre-registration phone passed through
        // Validator.numbersOnly, with a '+' put in front.
        setMessage(getString(R.string.incomingCallMessage, "+" + Validator.numbersOnly(RegisterNewAccount.getPreregistrationPhone(context))));
    }

    @Override
    protected void onPositiveResult() {
        BeldenixRequestHandler beldenixRequestHandler = getTargetRequestHandler();
        // Stops a second call-check from being queued if OK is tapped again while one is still in
        // progress. The analytics event is sent only when a new request is actually queued.
        if (!beldenixRequestHandler.hasAnyRunningRequestOfType(CallCheckNumber.OPCODE)) {
            ReporterHelper.event(ReporterHelper.Category.Auth, ReporterHelper.Action.NoSMS, RegisterNewAccount.getPreregistrationPhone(getContext()));
            beldenixRequestHandler.enqueuRequest(BeldenixRequestFactory.callPreRegNumber());
        }
        dismiss();
    }
}
