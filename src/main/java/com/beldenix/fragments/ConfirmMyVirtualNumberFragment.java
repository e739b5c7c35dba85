/*
 * Shows a dialog for confirming a private virtual number (DID): the user enters a phone number,
 * and a check-call request is queued for the DID named by the "DID" argument. While that request
 * (`callrequest`) is pending, the dialog stays in a waiting mode. It leaves that mode when the
 * request finishes or fails. `onResume` re-adopts a pending request for the same DID, so the
 * waiting state survives pause and recreation. Every status change calls `checkConfirmed`, which
 * closes the dialog once the DID is active or no longer listed. Confirming the neutral "delete"
 * prompt queues a release of the DID, and the dialog closes once that request finishes.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.DialogContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.GetDIDs;
import com.beldenix.datadroid.operation.ReleaseDid;
import com.beldenix.datadroid.operation.CallCheckPrivatNumFromCall;
import com.beldenix.events.OnContextTargetedDialogResult;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.fragments.base.BeldenixInlineDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.ui.custom.PhoneInputLayout;
import com.beldenix.util.CountryCodeUtil;
import com.beldenix.util.CountryPrefixDetails;
import com.beldenix.util.Validator;

import java.util.ArrayList;

import javax.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

@DialogContentView(R.layout.dialog_confirm_virtual_number)
public class ConfirmMyVirtualNumberFragment extends BeldenixInlineDialogFragment {
	/**
	 * Request code that ties the delete prompt raised in `onNeutralResult` to its answer in
	 * `onDialogResult`.
	 */
	private static final Integer ACTION_DELETE_NUMBER = 2;

	@Inject
	MainActivity mainActivity;
	@InjectView(R.id.number)
	PhoneInputLayout number;

	@InjectView(R.id.waitcall)
	ViewGroup waitcall;

	@Inject
	BeldenixRequestManager requestManager;

	GetDIDs.ActiveDID did = null;

	Request callrequest = null;

	@Override
	protected void onNeutralResult() {
		// Asks before deleting; a positive answer arrives through `onDialogResult` under
		// ACTION_DELETE_NUMBER.
		new BeldenixAlertDialogFragment.Builder(getContext())
				.setRequestCode(ACTION_DELETE_NUMBER)
				.setPositiveText(R.string.yes)
				.setNegativeText(R.string.no)
				.setTitle(did.getNumber())
				.setMessage(getString(R.string.delete_did) + "?").show();
	}

	@Override
	protected void onPositiveResult() {
		/**
		 * check if number valid
		 */

		if (!Validator.phoneValid(number.getPhoneNumber())) {
			Toast.makeText(
					getContext(),
					getString(R.string.number_is_incorrect_please_enter_valid_one),
					Toast.LENGTH_LONG).show();
		} else {
			hideKeyboard();
			// In waiting mode the positive button reads "OK", so pressing it only closes the
			// dialog and leaves the pending call request running.
			if (callrequest != null)
				dismiss();
			else {
				// Storing the queued request lets `onRequestFinished` and `onRequestCustomError`
				// recognise its outcome by equality.
				callrequest = mainActivity.getRequestHandler().enqueuRequest(
						BeldenixRequestFactory.callCheckPrivatNumFromCall(
								did.getId(), number.getPhoneNumber()));
				updateCallStatus();
			}
		}
	}

	@Override
	public void onResume() {
		// The listener is registered before the lookup below, so results of the adopted request
		// are not missed.
		mainActivity.getRequestHandler().addRequestListner(this);
		super.onResume();
		// Any pending check-call whose "didId" matches this DID is adopted again, so reopening the
		// dialog returns to waiting mode instead of queuing a second call.
		callrequest = null;
		for (Request request : requestManager.activeRequests()) {
			if (did != null
					&& request.isOfType(CallCheckPrivatNumFromCall.OPCODE)
					&& request.getString("didId")
							.equals(did.getId()))
				callrequest = request;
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
			// mode edit number
			waitcall.setVisibility(View.GONE);
			number.setEnabled(true);
			setPositiveText(R.string.confirm_phone);
			setNeutralText(R.string.delete);
			setNegativeText(R.string.cancel);
		} else {
			// mode waiting call
			setPositiveText(R.string.ok);
			setNegativeText(0);
			waitcall.setVisibility(View.VISIBLE);
			number.setEnabled(false);
			// Waiting mode locks the input and shows the number the pending request was sent with.
			number.setPhoneNumber(callrequest
					.getString("phoneNumber"));
		}
		// Each mode change rechecks the DID, so a number that became active or disappeared closes
		// the dialog.
		checkConfirmed(null);
	}

	private GetDIDs.ActiveDID getDid() {
		// Builds a probe holding only the id, then finds the stored entry through `contains` and
		// `indexOf`, so the match depends on `DID` equality. Returns null when the id is not
		// listed.
		did = new GetDIDs.ActiveDID();
		did.id = getArguments().getString("DID");
		ArrayList<DID> dids = GetDIDs.all(getContext());
		if (!dids.contains(did))
			return null;
		return (GetDIDs.ActiveDID) dids.get(dids.indexOf(did));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		did = getDid();
		// A DID that is already active or unknown needs no confirmation, so the dialog closes at
		// once.
		if (did == null || did.isActive())
			dismiss();
		else {
			setTitle(R.string.did_type_private);
			setMessage(did.getNumber());
			/**
			 * if no saved state put iso prefix of required country
			 */
			if (savedInstanceState == null) {
				CountryPrefixDetails prefix = CountryCodeUtil
						.getCountryPhoneIsoByCode(did.getNumber());
				if (prefix != null
						&& !TextUtils.isEmpty(prefix.getPhoneCode()))
					number.setPhoneNumber("+" + prefix.getPhoneCode());
			}

		}
	}

	private boolean isConfirmed() {
		did = getDid();
		return did != null && did.isActive();
	}

	private void checkConfirmed(@Observes OnDidsUpdateEvent event) {
		if (isConfirmed()) {
			Toast.makeText(getContext(), getString(R.string.phone_confirmed),
					Toast.LENGTH_LONG).show();
			dismiss();
		} else if (did == null)
			dismiss();
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		super.onRequestFinished(request, resultData);
		if (request.equals(callrequest)) {
			callrequest = null;
			updateCallStatus();
			// Tells other listeners to reload DIDs once the check-call completes; the confirmed
			// state itself is detected through `checkConfirmed`.
			fireGlobal(new OnDidsUpdateEvent());
		}
		// Any finished release request closes the dialog, not only one sent from here.
		if (request.isOfType(ReleaseDid.OPCODE)) {
			dismiss();
		}
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		super.onRequestCustomError(request, resultData);
		Exception hx = BeldenixRequestHandler.getRequestException(resultData);
		if (request.equals(callrequest)) {
			callrequest = null;
			updateCallStatus();
		}
		// The error message is shown for any request failing with a CustomRequestException, not
		// only for the tracked call.
		if (hx instanceof CustomRequestException) {
			Toast.makeText(getContext(), hx.getLocalizedMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	public void onDialogResult(
			@Observes OnContextTargetedDialogResult onContextTargetedDialogResult) {
		// Only a positive answer to the delete prompt continues; the release result is handled in
		// `onRequestFinished`.
		if (!onContextTargetedDialogResult.is(
				BeldenixDialogFragment.DialogResult.POSITIVE,
				ACTION_DELETE_NUMBER))
			return;
		requestHandler.enqueuRequest(BeldenixRequestFactory.releaseDid(did));
	}
}
