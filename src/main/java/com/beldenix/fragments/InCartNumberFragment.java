/*
 * Shows one phone number (DID) that sits in the shopping cart, with the cached account balance and
 * the sum the number requires. The dialog offers refill, cancel and delete. Refill opens
 * PaymentFragment. Delete first asks for confirmation with request code DELETE_DID, and a positive
 * answer, received as an OnContextTargetedDialogResult event, enqueues the delete request. The
 * dialog closes itself when that request finishes, or whenever the number can no longer be found
 * in the cart: on view creation and on each OnDidsUpdateEvent.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.DialogContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.DeleteDidFromShoppingCart;
import com.beldenix.datadroid.operation.GetBalance;
import com.beldenix.datadroid.operation.GetDIDs;
import com.beldenix.datadroid.operation.GetDIDsFromShoppingCart;
import com.beldenix.events.OnContextTargetedDialogResult;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.fragments.base.BeldenixInlineDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;

import java.util.ArrayList;

import javax.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@DialogContentView(R.layout.dialog_in_cart_number)
@ContentView(R.layout.alert_dialog_purple)
public class InCartNumberFragment extends BeldenixInlineDialogFragment 
{
	@Inject
	BeldenixRequestManager requestManager;
	
	@InjectView(R.id.balance)
	TextView balance;
	
	@InjectView(R.id.required_balance)
	TextView requiredBalance;
	
	GetDIDsFromShoppingCart.CartDID did = null;
	
	/**
	 * Request code that ties the confirmation alert to the result handled in onDialogResult.
	 */
	private static final Integer DELETE_DID = 2;
	
	public InCartNumberFragment() 
	{
		super();
		setPositiveText(R.string.refill);
		setNeutralText(R.string.cancel);
		setNegativeText(R.string.delete);
	}
	
	@Override
	protected void onPositiveResult() 
	{
		super.onPositiveResult();
		showFragment(PaymentFragment.class);
	}
	
	@Override
	protected void onNegativeResult() 
	{
		new BeldenixAlertDialogFragment.Builder(getContext())
		.setRequestCode(DELETE_DID)
		.setAlertDialogLayout(R.layout.alert_dialog_purple)
		.setTitle(getString(R.string.sure_to_delete_did))
		.setMessage(did.getNumber())
		.setPositiveText(R.string.yes)
		.setNegativeText(R.string.no)
		.show();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	/**
	 * Builds a probe CartDID holding only the "DID" argument, then finds the stored entry through
	 * contains and indexOf, which rely on the equality that DID defines. It returns the stored
	 * entry only if that entry is a CartDID, and null otherwise. The probe is briefly written to
	 * the did field, but every caller overwrites that field with the return value.
	 */
	private GetDIDsFromShoppingCart.CartDID getDid()
	{
		did = new GetDIDsFromShoppingCart.CartDID();
		this.did.did_id = getArguments().getString("DID");
		
		ArrayList<DID> source = GetDIDs.all(getContext());
		if(source.contains(did))
		{
			DID item = source.get(source.indexOf(did));
			if(item instanceof GetDIDsFromShoppingCart.CartDID)
				return (GetDIDsFromShoppingCart.CartDID) item;
		}
		
		return null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		did = getDid();
		setTitle(R.string.in_cart);
		checkConfirmed(null);
		// Formats the balance with five decimals in the default locale, so 12.5 becomes "12.50000
		// USD".
		balance.setText(String.format("%.5f %s", GetBalance.cached(getContext()), "USD"));
		
		// The number and required sum are filled in only for a known cart entry. If the entry is
		// missing, checkConfirmed above has already asked to dismiss.
		if(did != null && did.getId() != null)
		{
			setMessage(did.getNumber());
			requiredBalance.setText(String.format("%.5f %s", did.sum, "USD"));
		}
	}
	
	private boolean isInCart()
	{
		// Refreshes the did field as a side effect, so later handlers such as the delete request
		// use the latest cart entry.
		return (did = getDid()) != null;
	}
	
	private void checkConfirmed(@Observes OnDidsUpdateEvent event)
	{
		if(!isInCart())
			dismiss();
	}
	
	@Override
	public void onRequestFinished(Request request, Bundle resultData) 
	{
		super.onRequestFinished(request, resultData);
		// Only a finished delete request closes the dialog. Other requests are left to the base
		// class.
		if(request.isOfType(DeleteDidFromShoppingCart.OPCODE))
			dismiss();
	}
	
	@Override
	public void onRequestCustomError(Request request, Bundle resultData) 
	{
		super.onRequestCustomError(request, resultData);
		Exception exception = BeldenixRequestHandler.getRequestException(resultData);
		// Only custom server errors are shown to the user, as a long toast. Other errors are
		// handled only by the base class.
		if(exception instanceof CustomRequestException)
			Toast.makeText(getContext(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	}

	public void onDialogResult(@Observes OnContextTargetedDialogResult event) 
	{
		// Acts only on a positive answer carrying DELETE_DID, so results meant for other dialogs
		// are ignored.
		if(event.is(BeldenixDialogFragment.DialogResult.POSITIVE, DELETE_DID)) 
			requestHandler.enqueuCollapsedRequest(BeldenixRequestFactory.deleteDidFromShoppingCart(this.did));
	}
	
}
