/*
 * Login screen: it fills the e-mail, password and remember-me controls from values stored through
 * BeldenixOperation, writes them back as the user edits or signs in, and queues a login request
 * through the inherited requestHandler. Sign-in and the forgot-password link both ask
 * requestManager first, and do nothing while a Login, RecoverPassword or GetOAuth2Token request is
 * still running. The keyboard action on the password field reaches the sign-in button through an
 * observed OnKeyboardAction event, so it passes the same checks. The other links open the policy
 * screen, a support e-mail, or the registration fragment.
 */
package com.beldenix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beldenix.activity.PolicyActivity;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetOAuth2Token;
import com.beldenix.datadroid.operation.Login;
import com.beldenix.datadroid.operation.RecoverPassword;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.BeldenixSupportFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.ui.custom.PasswordEye;
import com.google.android.material.textfield.TextInputLayout;
import com.google.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.fragment_login)
@ViewTheme(R.style.BeldenixTheme_Login)
public class LoginFragment extends BeldenixFragment{

    /**
     * Text input wrappers; the text itself is read and written through getEditText().
     */
    @InjectView(R.id.tilEmail)
    TextInputLayout email;

    @InjectView(R.id.tilPassword)
    TextInputLayout password;

    @InjectView(R.id.cbRememberMe)
    CheckBox rememberMe;

    @InjectView(R.id.btSignIn)
    Button signIn;

    @InjectView(R.id.tvPolitic)
    TextView policy;

    @InjectView(R.id.tvSupport)
    TextView support;

    @InjectView(R.id.tvForgetPassword)
    TextView forgetPassword;

    @InjectView(R.id.btSignUp)
    Button register;

    @Inject
    Context context;

    /**
     * Used only to check for requests still in flight; the requests themselves are queued through
     * requestHandler.
     */
    @Inject
    BeldenixRequestManager requestManager;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The checkbox is set before its listener is attached below, so restoring the saved state
        // neither writes it back nor clears the stored password.
        rememberMe.setChecked(BeldenixOperation.getRememberMe(context));
        final String accountPassword = BeldenixOperation.getAccountPassword(getActivity());
        if (accountPassword != null) {
            this.password.getEditText().setText(accountPassword);
        }

        rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BeldenixOperation.setRememberMe(context, isChecked);
                // Unchecking also erases the stored password; checking the box again does not
                // bring one back.
                if (!isChecked) {
                    BeldenixOperation.setAccountPassword(context, null);
                }
            }
        });

        email.getEditText().setText(BeldenixOperation.getAccountLogin(getActivity()));
        PasswordEye.attach(this.password);

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved or sent when isEmptyInput reports either field empty.
                if (isEmptyInput(email) || isEmptyInput(password)) {
                    return;
                }
                hideKeyboard();
                // Both values are trimmed and saved before the request is queued;
                // BeldenixRequestFactory.login() is built with no arguments.
                BeldenixOperation.setAccountEmail(getActivity(), email.getEditText().getEditableText().toString().trim());
                BeldenixOperation.setAccountPassword(getActivity(), password.getEditText().getEditableText().toString().trim());

                // Guards against duplicate submissions: a tap while any of the three auth
                // operations runs queues nothing, though the credentials above are still saved.
                if (!requestManager.hasAnyRunningRequestOfType(Login.OPCODE, RecoverPassword.OPCODE, GetOAuth2Token.OPCODE)) {
                    requestHandler.enqueuRequest(BeldenixRequestFactory.login());
                }
            }
        });

        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, PolicyActivity.class));
            }
        });

        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as sign-in, so recovery cannot be opened while a login-related
                // request is in flight; the analytics event is sent only when the fragment is
                // actually shown.
                if (!requestManager.hasAnyRunningRequestOfType(Login.OPCODE, RecoverPassword.OPCODE, GetOAuth2Token.OPCODE)) {
                    showFragment(ForgetPasswordFragment.class);
                    ReporterHelper.event(ReporterHelper.Category.Auth, ReporterHelper.Action.ForgotIntent);
                }
            }
        });

        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BeldenixSupportFragment.writeEmail(getContext());
            }

        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReporterHelper.event(ReporterHelper.Category.Auth, ReporterHelper.Action.Register);
                showFragment(RegisterFragmentInitial.class);
            }

        });

        // Registered after all listeners; the observer below turns the password field's keyboard
        // action into a sign-in tap.
        bindDoneEvent(password);
    }

    void onKeyboardAction(@Observes OnKeyboardAction onKeyboard) {
        // Only actions from the password's EditText count; performClick reuses the sign-in
        // listener, including its empty-input and running-request checks.
        if (onKeyboard.getTextView().equals(password.getEditText())) {
            signIn.performClick();
        }
    }

}
