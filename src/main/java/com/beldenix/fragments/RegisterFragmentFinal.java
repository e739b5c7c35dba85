/*
 * Drives the second registration step, where the user enters the codes sent to the phone and email
 * already stored through RegisterNewAccount. Button clicks store the entered codes or start
 * requests through the base class's requestHandler, and onRequestFinished reads each result to set
 * field errors, show messages or refresh the screen. A CallCheckNumber request has a progress
 * dialog tagged "CallCheck" whose lifecycle follows the request's new, cancel, error and finish
 * callbacks. When RegisterNewAccount reports that preregistration is no longer active, the
 * fragment clears its errors and enqueues a preregistered login.
 */
package com.beldenix.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.operation.CallCheckNumber;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.RegisterNewAccount;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.events.OnPreregistrationSmsCode;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.CallApproveDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.Validator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ViewTheme(R.style.BeldenixTheme_Login)
@ContentView(R.layout.fragment_sign_up_second_step)
public class RegisterFragmentFinal extends BeldenixFragment {

    @Inject
    Context context;

    @InjectView(R.id.tvApproveByPhone)
    TextView approveByPhone;
    @InjectView(R.id.btApprove)
    Button confirm;
    @InjectView(R.id.btCancel)
    Button cancel;
    @InjectView(R.id.phone_label)
    TextView phoneLabel;
    @InjectView(R.id.email_label)
    TextView emailLabel;
    @InjectView(R.id.tilEmail)
    TextInputLayout emailPin;
    @InjectView(R.id.tilPhone)
    TextInputLayout phonePin;
    @InjectView(R.id.tvRepeatCode)
    TextView retryCode;

    private Drawable checkedDrawable;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Cancel drops every pending request before resetting the stored preregistration, so no
        // late result can act on the reset state; checkExit from the base class runs after the
        // back stack is popped.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHandler.cancelAllRequests();
                // reset registration
                RegisterNewAccount.resetPreregistration(context);
                RegisterFragmentFinal.this.getFragmentManager().popBackStack();
                checkExit();
            }
        });

        checkedDrawable = getResources().getDrawable(R.drawable.checked_sign);
        // setCompoundDrawables draws using the drawable's own bounds, so they must be set first. A
        // 24x24 intrinsic size gives bounds 0,0 to 24,24.
        checkedDrawable.setBounds(0,0,checkedDrawable.getIntrinsicWidth(),
                checkedDrawable.getIntrinsicHeight());

        // fill in labels and mark already confirmed inputs
        checkRequiredFields();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                emailPin.setError(null);
                phonePin.setError(null);
                // A confirmed field is disabled and shows the "confirmed" string in place of a
                // code, so only enabled fields have their text stored as a code.
                if (emailPin.getEditText().isEnabled()) {
                    RegisterNewAccount.setPreregistrationEmailPin(context, emailPin.getEditText().getText().toString().trim());
                }
                if (phonePin.getEditText().isEnabled()) {
                    RegisterNewAccount.setPreregistrationPhonePin(context, phonePin.getEditText().getText().toString().trim());
                    ReporterHelper.event(ReporterHelper.Category.Auth, ReporterHelper.Action.Confirm, RegisterNewAccount.getPreregistrationPhone(getContext()));
                }
                // The same request serves both fields, and its outcome is handled in the
                // RegisterNewAccount branch of onRequestFinished.
                requestHandler.enqueuRequest(BeldenixRequestFactory.registerNewAccount());
            }
        });
        approveByPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                phonePin.setError(null);
                // The call dialog opens only while no CallCheckNumber request is running, which
                // keeps a second phone check from starting while one is in progress.
                if (!requestHandler.hasAnyRunningRequestOfType(CallCheckNumber.OPCODE)) {
                    new CallApproveDialogFragment().show(getContext());
                } // else already processing request
            }
        });
        retryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The result comes back as a RegisterNewAccount request; if it has RETRY_MODE set
                // and no ResponseMessage, onRequestFinished shows the "codes sent" dialog.
                requestHandler.enqueuRequest(BeldenixRequestFactory.retryNewAccountCodes());
            }
        });

        validateClearErrorOnInput(emailPin);
        validateClearErrorOnInput(phonePin);

        // Only the email field is bound here, so its done action submits through onKeyboardAction.
        bindDoneEvent(emailPin.getEditText());
    }

    /**
     * Keyboard actions move the focus from the phone code to the email code, and a done action on
     * the email code submits as if Confirm were pressed.
     */
    void onKeyboardAction(@Observes OnKeyboardAction action){
        if (action.getTextView().equals(phonePin.getEditText()))
            emailPin.requestFocus();
        if (action.getTextView().equals(emailPin.getEditText()))
            confirm.performClick();
    }

    /**
     * Rebuilds the labels and confirmed marks from the stored state each time it runs, so it can
     * be called again after every registration result.
     */
    private void checkRequiredFields() {
        phoneLabel.setText("+" + RegisterNewAccount.getPreregistrationPhone(context));
        // The checkmarks are cleared first so that a field which is no longer confirmed loses its
        // mark; setInputChecked puts the mark back only where it still applies.
        phonePin.getEditText().setCompoundDrawables(null,null,null,null);
        emailLabel.setText(RegisterNewAccount.getPreregistrationEmail(context));
        emailPin.getEditText().setCompoundDrawables(null,null,null,null);

        RegisterNewAccount.PreregState state = RegisterNewAccount.getPreRegState(context);
        // Confirmation is checked against the phone number stored now, so a changed number counts
        // as unconfirmed. INVISIBLE hides the call link but keeps its space in the layout.
        approveByPhone.setVisibility(
                state.isPhoneConfirmed(RegisterNewAccount.getPreregistrationPhone(context)) ? View.INVISIBLE : View.VISIBLE);

        setInputChecked(emailPin, state.isEmailConfirmed(RegisterNewAccount.getPreregistrationEmail(context)));
        setInputChecked(phonePin, state.isPhoneConfirmed(RegisterNewAccount.getPreregistrationPhone(context)));
    }

    /**
     * A confirmed field is locked: it gets the checkmark, is disabled and has its text replaced by
     * the "confirmed" string. Otherwise it is enabled again, but its text is left as it was.
     */
    private void setInputChecked(TextInputLayout pin, boolean condition) {
        if (condition) {
            pin.getEditText().setCompoundDrawables(null,null,checkedDrawable,null);
            pin.setActivated(false);
            pin.getEditText().setEnabled(false);
            pin.getEditText().setText(R.string.confirmed);
            pin.getEditText().clearFocus();
            pin.clearFocus();
        } else {
            pin.setActivated(true);
            pin.getEditText().setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the call progress dialog if a phone check is still running when the screen
        // returns, then handles any automatic SMS that arrived while it was away.
        showProgressDlg();
        checkPreregistrationSmsCode(null);
    }

    /**
     * Runs from onResume with a null event and also as an observer of OnPreregistrationSmsCode.
     * The flag is cleared before the request is enqueued, so each time it is set leads to exactly
     * one check-only request.
     */
    private void checkPreregistrationSmsCode(@Observes OnPreregistrationSmsCode event) {
        // request state
        if (RegisterNewAccount.hasPreregistrationAutoSms(getContext())) {
            RegisterNewAccount.setPreregistrationAutoSms(getContext(), false);
            requestHandler.enqueuRequest(BeldenixRequestFactory.registerNewAccountCheckOnly());
        }
    }

    /**
     * The tag "CallCheck" must match the one hideCallProgress looks up, or the dialog could not be
     * dismissed when the call check ends.
     */
    private void showProgressDlg() {
        if (requestHandler.hasAnyRunningRequestOfType(CallCheckNumber.OPCODE)) {
            new BeldenixAlertDialogFragment.Builder(getContext())
                    .setCancelable(true)
                    .setNeutralText(R.string.hide)
                    .setTitle(R.string.callAtNumber)
                    .setAlertDialogLayout(R.layout.alert_dialog_purple)
                    .setMessage(" +" +Validator.numbersOnly(RegisterNewAccount.getPreregistrationPhone(context)))
                    .setTag("CallCheck")
                    .show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCancelRequest(Request request) {
        super.onCancelRequest(request);
        if (request.isOfType(CallCheckNumber.OPCODE)) {
            hideCallProgress();
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        super.onRequestCustomError(request, resultData);
        if (request.isOfType(CallCheckNumber.OPCODE)) {
            hideCallProgress();
        }
    }

    @Override
    public void onNewRequest(Request request) {
        super.onNewRequest(request);
        if (request.isOfType(CallCheckNumber.OPCODE)) {
            showProgressDlg();
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        // A finished call check closes the progress dialog. A ResponseMessage is shown as a phone
        // field error unless ResponseCode equals the OK code, in which case it is shown as a
        // toast; a missing code reads as 0.
        if (request.isOfType(CallCheckNumber.OPCODE)) {
            hideCallProgress();
            String responseMessage = resultData.getString("ResponseMessage");
            phonePin.setError(null);
            if (responseMessage != null) {
                int responseCode = resultData.getInt("ResponseCode", 0);
                if (responseCode != BeldenixOperation.BELDENIX_RESPONSE_CODE_OK)
                    phonePin.setError(responseMessage);
                else
                    Toast.makeText(context, responseMessage, Toast.LENGTH_LONG).show();
            }
            // This is enqueued whatever the call outcome, so the screen's confirmed state is
            // refreshed from the server after every phone check.
            requestHandler.enqueuRequest(BeldenixRequestFactory.registerNewAccountCheckOnly());
        }
        if (request.isOfType(RegisterNewAccount.OPCODE)) {
            // The variable is true only while no field-specific error has been found. For example,
            // with an email error and a ResponseMessage both present, the email field shows the
            // error and no toast appears.
            boolean error = true;
            String emailError = resultData.getString("PREREGISTRATION_EMAIL");
            if (emailError != null) {
                emailPin.setError(emailError);
                emailPin.getEditText().requestFocus();
                error = false;
            }
            String phoneError = resultData.getString("PREREGISTRATION_PHONE");
            if (phoneError != null) {
                phonePin.setError(phoneError);
                // The phone field takes the focus last, so it ends up focused when both fields
                // report errors.
                phonePin.getEditText().requestFocus();
                error = false;
            }
            String responseMessage = resultData.getString("ResponseMessage");
            if (responseMessage != null) {
                if (error)
                    Toast.makeText(context, responseMessage, Toast.LENGTH_LONG).show();
            } else if (request.getBoolean("RETRY_MODE")) {
                new BeldenixAlertDialogFragment.Builder(getContext())
                        .setTitle(R.string.information)
                        .setMessage(R.string.codeSendForPhoneAndEmail)
                        .setPositiveText(R.string.ok)
                        .show();
            }

            // Once preregistration is no longer active, the account is complete and the next step
            // is a login as that account; while it is still active, the fields are refreshed so
            // newly confirmed inputs are locked.
            if (!RegisterNewAccount.isPreregistrationActive(context)) {
                // registration complete
                emailPin.setError(null);
                phonePin.setError(null);
                hideKeyboard();
                // next relogin as preregistered account
                requestHandler.enqueuRequest(BeldenixRequestFactory.preregisteredLogin());
            } else {
                checkRequiredFields();
            }
        }
    }

    private void hideCallProgress() {
        // instanceof is false when no fragment has the tag, so the method does nothing if the
        // dialog was never shown.
        Fragment progressDialog = getFragmentManager().findFragmentByTag("CallCheck");
        if (progressDialog instanceof DialogFragment)
            ((DialogFragment) progressDialog).dismiss();
    }
}
