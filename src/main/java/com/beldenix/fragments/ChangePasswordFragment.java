/*
 * Lets the user change their account password. The save button checks the three fields locally
 * and, if they pass, enqueues a change-password request with the old and new values on the
 * inherited requestHandler. The request callbacks then either flag the old-password field or show
 * a success toast and leave the screen. The fields are view-injected, so they can be used only
 * from onViewCreated onward.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.operation.ChangePassword;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.beldenix.ui.custom.PasswordEye;
import com.google.android.material.textfield.TextInputLayout;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

@ToolbarContentView(R.layout.fragment_change_password)
@ViewTheme(R.style.BeldenixTheme_Login)
public class ChangePasswordFragment extends BeldenixToolbarFragment {

    @InjectView(R.id.old_password)
    AppCompatEditText oldPassword;
    @InjectView(R.id.new_password)
    AppCompatEditText newPassword;
    @InjectView(R.id.confirm_password)
    AppCompatEditText confirmPassword;
    @InjectView(R.id.old_password_info)
    TextInputLayout oldPasswordInfo;
    @InjectView(R.id.new_password_info)
    TextInputLayout newPasswordInfo;
    @InjectView(R.id.confirm_password_info)
    TextInputLayout confirmPasswordInfo;

    @InjectView(R.id.save)
    Button save;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The checks run in a fixed order and stop at the first failure: empty old, empty new,
        // empty confirm, new/confirm mismatch, then unchanged password. Only input that passes all
        // of them reaches the network request.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                if (isEmptyInput(oldPasswordInfo)) {
                    return;
                }
                if (isEmptyInput(newPasswordInfo)) {
                    return;
                }
                if (isEmptyInput(confirmPasswordInfo)) {
                    return;
                }
                if (!confirmPassword.getText().toString().equals(newPassword.getText().toString())) {
                    confirmPasswordInfo.setError(" ");
                    confirmPasswordInfo.setError(getString(R.string.passwords_do_not_match));
                    newPasswordInfo.setError(" ");
                    newPasswordInfo.setError(getString(R.string.passwords_do_not_match));
                    return;
                }

                if (confirmPassword.getText().toString().equals(oldPassword.getText().toString())) {
                    newPasswordInfo.setError(" ");
                    newPasswordInfo.setError(getString(R.string.input_different_password));
                    newPassword.requestFocus();
                    return;
                }


                // Only the old and new passwords are sent; the confirmation field is checked
                // locally and never leaves the device.
                requestHandler.enqueuCollapsedRequest(BeldenixRequestFactory.changePassword(
                        oldPassword.getText().toString(),
                        newPassword.getText().toString()
                ));
            }
        });


        bindDoneEvent(confirmPassword);
        // Each field gets the clear-on-input and not-empty helpers; the isEmptyInput calls in the
        // click handler run against these same layouts.
        validateClearErrorOnInput(oldPasswordInfo);
        validateNotEmpty(oldPasswordInfo);
        validateClearErrorOnInput(newPasswordInfo);
        validateNotEmpty(newPasswordInfo);
        validateClearErrorOnInput(confirmPasswordInfo);
        validateNotEmpty(confirmPasswordInfo);
        PasswordEye.attach(oldPasswordInfo);
        PasswordEye.attach(newPasswordInfo);
        PasswordEye.attach(confirmPasswordInfo);

        // Focus goes to the old-password field only on first creation, after a 100 ms delay. After
        // a restore, the focus from the saved state is kept.
        if (savedInstanceState == null) {
            oldPassword.postDelayed(new Runnable() {
                @Override
                public void run() {
                    oldPassword.requestFocus();
                }
            }, 100);
        }
    }


    @Override
    public String getTitle() {
        return getString(R.string.change_password);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Routes keyboard action events through performClick, so they take the same validation path as
     * tapping save.
     */
    void onKeyboardAction(@Observes OnKeyboardAction action) {
        save.performClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        super.onRequestCustomError(request, resultData);
        Exception error = BeldenixRequestHandler.getRequestException(resultData);
        // Only a ChangePasswordException marks the old-password field; other error types are left
        // to the superclass handler called above.
        if (error instanceof ChangePassword.ChangePasswordException) {
            oldPasswordInfo.setError(" ");
            oldPasswordInfo.setError(getString(R.string.passwords_change_failed));
            oldPassword.requestFocus();
        }
    }


    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        // The handler reports every finished request to this fragment, so the opcode check limits
        // the toast and back navigation to the password change. The back stack is popped before
        // checkExit runs.
        if (request.isOfType(ChangePassword.OPCODE)) {
            Toast.makeText(getActivity(), R.string.password_changed_ok, Toast.LENGTH_LONG).show();
            getFragmentManager().popBackStack();
            checkExit();
        }
    }
}
