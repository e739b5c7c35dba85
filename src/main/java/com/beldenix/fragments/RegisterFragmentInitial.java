/*
 * Collects the phone number and email for a new account, stores them through RegisterNewAccount
 * and enqueues a registration request. onRequestFinished either shows field errors or moves on to
 * RegisterFragmentFinal; the same move happens in onCreate when the stored state says the codes
 * were already sent. The cancel button resets the stored preregistration and leaves the screen.
 */
package com.beldenix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.operation.RegisterNewAccount;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.ui.custom.PhoneInputLayout;
import com.beldenix.util.Validator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ViewTheme(R.style.BeldenixTheme_Login)
@ContentView(R.layout.fragment_sign_up_first_step)
public class RegisterFragmentInitial extends BeldenixFragment {

    @Inject
    Context context;

    @InjectView(R.id.phoneInputLayout)
    PhoneInputLayout phoneInput;
    @InjectView(R.id.tilEmail)
    TextInputLayout email;
    @InjectView(R.id.btApprove)
    Button confirm;
    @InjectView(R.id.btCancel)
    Button cancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RegisterNewAccount.PreregState sts = RegisterNewAccount.getPreRegState(context);
        // If the codes were already sent in an earlier visit, the form is skipped and the
        // code-entry step opens at once.
        if (sts.getState() == RegisterNewAccount.PreregState.State.PIN_SENT) {
            nextStep();
        }
    }

    private void nextStep() {
        // Pops the current top back-stack entry, then replaces R.id.content with the final step
        // and adds that to the back stack under "Register_2".
        getFragmentManager().popBackStack();
        getFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.content, new RegisterFragmentFinal())
                .addToBackStack("Register_2").commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset registration
                RegisterNewAccount.resetPreregistration(context);
                RegisterFragmentInitial.this.getFragmentManager().popBackStack();
                checkExit();
            }
        });
        // The phone field's keyboard action is set to next and the email field keeps the done
        // action; onKeyboardAction turns them into a focus move and a Confirm click.
        bindDoneEvent(phoneInput.getInput().getEditText(), EditorInfo.IME_ACTION_NEXT);
        bindDoneEvent(email.getEditText());

        // Both fields are prefilled from the stored preregistration, so returning to this step
        // after a reset shows what was entered before. The phone is only set when one is stored.
        email.getEditText().setText(RegisterNewAccount.getPreregistrationEmail(context));
        if (RegisterNewAccount.getPreregistrationPhone(context) != null)
            phoneInput.getInput().getEditText().setText(RegisterNewAccount.getPreregistrationPhone(context));

        validateClearErrorOnInput(email);
        validateClearErrorOnInput(phoneInput.getInput());

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation stops the click before anything is stored, so invalid input never
                // replaces earlier stored values.
                if (isInvalidPhone(phoneInput.getInput())|| isEmptyInput(email)) {
                    return;
                }
                // The email is trimmed and lowercased before it is stored, and the phone is passed
                // through Validator.numbersOnly. The request then reads these stored values.
                RegisterNewAccount.setPreregistrationEmail(context, email.getEditText().getText().toString().trim().toLowerCase());
                RegisterNewAccount.setPreregistrationPhone(context,
                                                            Validator.numbersOnly(phoneInput.getPhoneNumber()));
                hideKeyboard();
                requestHandler.enqueuRequest(BeldenixRequestFactory.registerNewAccount());
            }
        });
    }

    void onKeyboardAction(@Observes OnKeyboardAction action){
        if (action.getTextView().equals(phoneInput.getInput().getEditText()))
            email.requestFocus();
        if (action.getTextView().equals(email.getEditText()))
            confirm.performClick();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        if (request.isOfType(RegisterNewAccount.OPCODE)) {
            // The variable stays true only when neither field reported an error, and the general
            // message appears as a toast only in that case, so it never repeats a field error.
            boolean error = true;
            String emailError = resultData.getString("PREREGISTRATION_EMAIL");
            if (emailError != null) {
                email.setError(emailError);
                error = false;
            }
            String phoneError = resultData.getString("PREREGISTRATION_PHONE");
            if (phoneError != null) {
                phoneInput.getInput().setError(phoneError);
                error = false;
            }
            String responseMessage = resultData.getString("ResponseMessage");
            if (responseMessage != null) {
                if (error)
                    Toast.makeText(context, responseMessage, Toast.LENGTH_LONG).show();
            } else {
                nextStep();
                new BeldenixAlertDialogFragment.Builder(getContext())
                        .setTitle(R.string.thxForRegistration)
                        .setMessage(R.string.codeSendForPhoneAndEmail)
                        .setPositiveText(R.string.ok)
                        .setCancelable(false)
                        .show();
            }
        }
    }
}
