/*
 * Lets the user request a password reset for an email address. The approve button, or a keyboard
 * action from the email field routed through onKeyboardAction, checks that the field is not empty
 * and that no ForgotPassword request is running, then enqueues the request and logs an event.
 * onRequestFinished reacts only to that request: on the OK code it shows the server message, or a
 * default text, in a toast and leaves the screen; any other code shows the same message as the
 * field error.
 */
package com.beldenix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.operation.ForgotPassword;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.logging.ReporterHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.google.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.fragment_forget_password)
@ViewTheme(R.style.BeldenixTheme_Login)
public class ForgetPasswordFragment extends BeldenixFragment {
	@InjectView(R.id.tilEmail)
	TextInputLayout email;
	@InjectView(R.id.btApprove)
	Button confirm;
	@InjectView(R.id.btCancel)
	Button cancel;
	@Inject
	BeldenixRequestManager requestManager;
	@Inject
	Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		validateNotEmpty(email);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEmptyInput(email)) return;
				// Taps made while a reset request is still running are ignored, so repeated taps
				// add no duplicate requests.
				if (requestManager.hasAnyRunningRequestOfType(ForgotPassword.OPCODE)) return;
				//hide keyboard
				hideKeyboard();
				//get email data
				email.setError(null);
				String emailtext = email.getEditText().getEditableText().toString().trim();
				//start forgotten password procedure
				requestHandler.enqueuRequest(
						BeldenixRequestFactory.forgotPassword(emailtext));
				ReporterHelper.event(ReporterHelper.Category.Auth, ReporterHelper.Action.Forgot, emailtext);
			}
		});
		bindDoneEvent(email);
	}

	/**
	 * Delivered through RoboGuice event observing; a keyboard action from the email field acts
	 * like tapping approve and goes through the same checks.
	 */
	void onKeyboardAction(@Observes OnKeyboardAction event) {
		if (event.getTextView().equals(email.getEditText())) {
			confirm.performClick();
		}
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		super.onRequestFinished(request, resultData);
		if(!request.isOfType(ForgotPassword.OPCODE)) return;
		String response = resultData.getString("ResponseMessage");
		// Without a ResponseMessage the default password-sent text is used, both for the success
		// toast and for the field error.
		if(response == null) response = getString(R.string.password_sent);
			// A missing ResponseCode reads as 0 and is compared with the OK code like any other
			// value.
			if (
					resultData.getInt(
							"ResponseCode",
							0) == BeldenixOperation.BELDENIX_RESPONSE_CODE_OK) {
				Toast.makeText(
						context,
						response,
						Toast.LENGTH_LONG).show();
				getFragmentManager().popBackStack();
			} else email.setError(response);
	}
}
