/*
 * Runs a dialer screen whose on-screen keypad edits a phone field and whose call button submits
 * the typed number as a call request. Each text change stores the number with BeldenixOperation,
 * then calls updateCallInfo, which may enqueue a cost estimate. Estimate and call outcomes return
 * through onRequestFinished and onRequestCustomError, which write the info line and set or clear
 * strike-through on the caller ID label. Observed events for caller ID, call type, connectivity
 * and dial number also rerun updateCallInfo. callInfoRequest holds the pending estimate so a newer
 * edit can cancel it, and the tone generator exists only between onResume and onPause.
 */
package com.beldenix.fragments;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.BeldenixApplication;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetAvailableCallerIdsList;
import com.beldenix.datadroid.operation.GetDefaultCallPrefix;
import com.beldenix.datadroid.operation.MakeCallBack.CallBackExeption;
import com.beldenix.datadroid.operation.PrepareCall;
import com.beldenix.datadroid.operation.PrepareCall.CallType;
import com.beldenix.datadroid.operation.PrepareCall.InvalidPhoneNumberException;
import com.beldenix.datadroid.operation.PrepareCall.PrepareCallExeption;
import com.beldenix.datadroid.operation.PrepareCall.UnavailableCallTypException;
import com.beldenix.events.OnCallTypeChanged;
import com.beldenix.events.OnCallerIdChange;
import com.beldenix.events.OnConnectionValidityEvent;
import com.beldenix.events.OnDialNumberChanged;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.CallTypeDialogFragment;
import com.beldenix.fragments.dialog.CallerIdDialogFragment;
import com.beldenix.fragments.dialog.InfoCarouselFragment;
import com.beldenix.interfaces.SoftInputHandler;
import com.beldenix.logging.L;
import com.beldenix.service.WorkerService;
import com.beldenix.ui.custom.PhoneInputLayout;
import com.beldenix.util.Validator;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import javax.inject.Inject;

import roboguice.event.EventThread;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ViewTheme(R.style.BeldenixTheme_InputNumber)
@ContentView(R.layout.fragment_dialer_tab)
public class DialerFragment extends BeldenixFragment implements SoftInputHandler {

	@Inject Tutorial tutorial;
	@Inject InputMethodManager imm;
	@InjectView(R.id.keypad_0)		ImageButton keypad_0;
	@InjectView(R.id.keypad_1)		ImageButton keypad_1;
	@InjectView(R.id.keypad_2)		ImageButton keypad_2;
	@InjectView(R.id.keypad_3)		ImageButton keypad_3;
	@InjectView(R.id.keypad_4)		ImageButton keypad_4;
	@InjectView(R.id.keypad_5)		ImageButton keypad_5;
	@InjectView(R.id.keypad_6)		ImageButton keypad_6;
	@InjectView(R.id.keypad_7)		ImageButton keypad_7;
	@InjectView(R.id.keypad_8)		ImageButton keypad_8;
	@InjectView(R.id.keypad_9)		ImageButton keypad_9;
	@InjectView(R.id.keypad_call)	ImageButton keypad_call;
	@InjectView(R.id.keypad_sim)		ImageButton keypad_sim;
	@InjectView(R.id.keypad_call_type) ImageButton keypad_call_type;
	@InjectView(R.id.tvCallerId)		TextView calerId;
	@InjectView(R.id.phoneInputLayout) PhoneInputLayout phoneInputLayout;
	@Inject InputMethodManager inputMethodManager;
    /**
     * Assigned in onViewCreated from the layout's input; the text watcher, keypad handler, call
     * button and updateCallInfo all read it.
     */
    EditText phoneNumber;
    
	/**
	 * The estimate last enqueued by updateCallInfo; it is cleared when that request finishes or
	 * fails with a non-callback error, so a non-null value is cancelled before the next estimate
	 * is queued.
	 */
	Request callInfoRequest = null;
	/**
	 * Scale for rounding costUSD to three decimals, e.g. 0.0456f becomes round(45.6) = 46, then 46
	 * / 1000 = 0.046; division by 1000 always terminates, so divide cannot throw here.
	 */
	BigDecimal costPrecision = new BigDecimal(1000);
	
	public DialerFragment(){}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public String getTitle() {
		return context.getString(com.beldenix.classic.R.string.dialer);
	};
	
	@Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		phoneNumber = phoneInputLayout.getInput().getEditText();
		 
		if(phoneNumber != null){
			phoneNumber.setRawInputType(Configuration.KEYBOARD_12KEY);
		    phoneNumber.setCursorVisible(true);
		    phoneNumber.setFocusableInTouchMode(true); // user touches widget on phone with touch screen
		    phoneNumber.setFocusable(true); //user navigates with wheel and selects widget
		    phoneNumber.setTextSize(22f);
		    
		    // keep the soft keyboard from showing, the keypad is used instead
		    try {
		        // Any exception from looking up or invoking the method falls to the catch, which
		        // makes the text selectable instead.
		        Method method = EditText.class.getMethod(
		                "setShowSoftInputOnFocus"
		              , new Class[] { Boolean.TYPE });
		        method.setAccessible(true);
		        method.invoke(phoneNumber, false);
		    }
		    catch (Exception e) {
		    	phoneNumber.setTextIsSelectable(true);
		    }
			
		    
		    phoneNumber.addTextChangedListener(new TextWatcher() {

		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		            // Saving on each keystroke lets the next onViewCreated restore the number
		            // through getDialerNumber.
		            BeldenixOperation.setDialerNumber(getContext(), String.valueOf(s));
		            updateCallInfo();		            
		        }

		        public void afterTextChanged(Editable s) {}


		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    });
		}
   
	    phoneInputLayout.setDialerMode();
	    
		// All ten digit buttons share one handler, which takes the digit to insert from each
		// button's view tag.
		keypad_0.setOnClickListener(addKeyHandler);
		keypad_1.setOnClickListener(addKeyHandler);
		keypad_2.setOnClickListener(addKeyHandler);
		keypad_3.setOnClickListener(addKeyHandler);
		keypad_4.setOnClickListener(addKeyHandler);
		keypad_5.setOnClickListener(addKeyHandler);
		keypad_6.setOnClickListener(addKeyHandler);
		keypad_7.setOnClickListener(addKeyHandler);
		keypad_8.setOnClickListener(addKeyHandler);
		keypad_9.setOnClickListener(addKeyHandler);

		keypad_call_type.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                new CallTypeDialogFragment().show(getContext());
			}
		});

		// One listener serves both the SIM button and the caller ID label.
		OnClickListener showCallerIdDialog = new OnClickListener() {

			@Override
			public void onClick(View v) {
				new CallerIdDialogFragment().show(getContext());
			}
		};
		
		keypad_sim.setOnClickListener(showCallerIdDialog);
        calerId.setOnClickListener(showCallerIdDialog);
        
		updateCallerId();

		keypad_call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The outcome of this request is handled by the request callbacks further down.
				requestHandler.enqueuRequest(BeldenixRequestFactory.queueCall(phoneNumber.getText().toString()));
			}
		});

		
	    // With no saved number the server's default prefix is fetched and written into the field
	    // by onRequestFinished; otherwise the saved number goes through onDialNumber to be
	    // normalized and shown.
	    String dialerNumber = BeldenixOperation.getDialerNumber(getContext());
		if (Validator.isEmpty(dialerNumber)) {
			requestHandler.enqueuRequest(BeldenixRequestFactory.getDefaultCallPrefix());
		}else{
			fire(new OnDialNumberChanged(dialerNumber));	
		}
		// Enables the help menu built in onCreateOptionsMenu.
		setHasOptionsMenu(true);
	}

	/**
	 * A caller ID change can alter both the estimate and the label text.
	 */
	void callerIdChanged(@Observes(EventThread.UI) OnCallerIdChange event){
		updateCallInfo();
		updateCallerId();
	}
	
	void callTypeChanged(@Observes(EventThread.UI) OnCallTypeChanged event){
		updateCallInfo();
	}
	
	/**
	 * Shares its name with the method above; the observed event type decides which one runs.
	 */
	void callTypeChanged(@Observes(EventThread.UI) OnConnectionValidityEvent event){
		updateCallInfo();
	}
	
	private void updateCallerId(){
		// The default text stays when no caller ID is stored, because the label is only
		// overwritten when getCallerId returns non-null.
		calerId.setText(R.string.call_without_local_number);

		GetAvailableCallerIdsList.CallerID callerId = GetAvailableCallerIdsList.getCallerId(getContext());
		if (callerId != null) {
			calerId.setText(getString(R.string.caller_id) +" "+ callerId.getLabel());
		}
	}

	private View.OnClickListener addKeyHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag replaces the current selection, or is inserted at the cursor when nothing is
			// selected.
			String number = (String) view.getTag();
			if (!Validator.isEmpty(number)) {
				phoneNumber.getEditableText().replace(phoneNumber.getSelectionStart(), phoneNumber.getSelectionEnd(), number);
				if(dtmf != null){
					// Stopping first cuts off a tone still sounding from a quick earlier press.
					dtmf.stopTone();
					// Subtracting 48 turns characters '0' to '9' into 0 to 9, the ToneGenerator
					// DTMF tone constants; tag "7" plays TONE_DTMF_7 for 200 ms.
					dtmf.startTone(number.charAt(0) - 48, 200);
				}
			}
		}
	};

	/**
	 * Normalizes the incoming number to E.164 when possible: first it is parsed with the phonebook
	 * country, and if that fails it is retried as an international number with a leading "+". A
	 * null region makes toUpperCase throw, which the first catch absorbs. An empty number skips
	 * parsing and clears the field.
	 */
	void onDialNumber(@Observes(EventThread.UI) OnDialNumberChanged event){
		String phoneNumber = event.getNumber().trim();
		
		if(!TextUtils.isEmpty(phoneNumber)){

			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			boolean numberParsed = false;
			String numberPhonebookCountryIso2 = BeldenixOperation.getPreferencePhonebookCountryIso2(getActivity());
			try {
				PhoneNumber number = phoneUtil.parse(phoneNumber, numberPhonebookCountryIso2.toUpperCase());
				if(phoneUtil.isValidNumber(number)){
				    phoneNumber = phoneUtil.format(number, PhoneNumberFormat.E164);
				    numberParsed = true;
				}
			} catch (Exception e) {}
			
			try{
				// For trimmed input "12345" that is invalid both ways, the field shows "+12345",
				// because the "+" is prepended before the parse that may fail.
				if(!numberParsed && !phoneNumber.startsWith("+")){
					phoneNumber = "+" + phoneNumber;
					PhoneNumber number = phoneUtil.parse(phoneNumber, null);
					if(phoneUtil.isValidNumber(number)){
					    phoneNumber = phoneUtil.format(number, PhoneNumberFormat.E164);
					}
				}
			}catch (Exception e) {
			    L.e(e);
			} 
		}
		phoneInputLayout.setPhoneNumber(phoneNumber);
		updateCallInfo();
	}

	@Override
	public void onRequestCustomError(Request request, Bundle bundle) {
		super.onRequestCustomError(request, bundle);
		// Operations report their failure as a serializable under "customException".
		Exception exception = (Exception) bundle.getSerializable("customException");
		if(request.isOfType(PrepareCall.OPCODE)){
			// A callback failure only shows its message and returns before any info-line change.
			if(exception instanceof CallBackExeption){
				Toast.makeText(getContext(), ((CallBackExeption) exception).getMessage(), Toast.LENGTH_LONG).show();
				return;
			}
			// evaluate_mode marks estimate requests; their errors go to the info line, while
			// errors from real call attempts are shown as toasts.
			boolean estimate = request.getBoolean("evaluate_mode");
			if(request.equals(callInfoRequest))
				callInfoRequest = null;
			
			if(!estimate)
				phoneInputLayout.setInfo(" ");
			
			if(exception instanceof InvalidPhoneNumberException){
			
				phoneInputLayout.setInfo(R.string.unknown_destination);
				if(!estimate)
					Toast.makeText(getContext(), R.string.wrong_number_format, Toast.LENGTH_LONG).show();
			}
			if(exception instanceof PrepareCallExeption){
				phoneInputLayout.setInfo(exception.getMessage());
			}
			if(exception instanceof UnavailableCallTypException){
				if(estimate)
					phoneInputLayout.setInfo(String.format(getString(R.string.selected_call_type_unavailable), exception.getMessage()));
				else{
					Toast.makeText(getActivity(),  String.format(getString(R.string.selected_call_type_unavailable), exception.getMessage() ), Toast.LENGTH_LONG).show();
					// On a real call the call type dialog is reopened so another type can be
					// chosen.
					new CallTypeDialogFragment().show(getContext());
				}
			}
			
			// Runs in both modes, so the info line ends with this message even after the toast
			// branch.
			if(exception instanceof UnavailableCallTypException){
				phoneInputLayout.setInfo(String.format(getString(R.string.selected_call_type_unavailable), exception.getMessage()));
			}
		}
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		super.onRequestFinished(request, resultData);
		if (request.isOfType(GetDefaultCallPrefix.OPCODE)) {
			 // The server's default prefix replaces the field's content.
			 phoneInputLayout.setPhoneNumber(resultData.getString(GetDefaultCallPrefix.PREFIX));			
		}
		
		if (request.isOfType(PrepareCall.OPCODE)) {
			if(request.equals(callInfoRequest))
				callInfoRequest = null;
			
			boolean showEstimations = request.getBoolean("evaluate_mode");
			// Falls back to AUTO when "callType" is missing, since valueOf(null) throws
			// NullPointerException, or when the name is unknown, which throws
			// IllegalArgumentException.
			CallType callType = CallType.AUTO;
			try {
				callType = CallType.valueOf(resultData.getString("callType"));	
			} catch (NullPointerException e) {}catch (IllegalArgumentException e) {}
			
			if(showEstimations){
				boolean callBeldenixRouted = resultData.getBoolean("beldenix_routed");
				boolean callOperatorRouted = resultData.getBoolean("operator_routed");
				String info = "";
				BigDecimal cost = BigDecimal.ZERO;
				
				boolean callerIdUsed = resultData.getBoolean("usedCallerId");
				// When both routes are set, the info reads the minute cost, then " + ", then the
				// operator charge text.
				if(callBeldenixRouted){
					float costUSD = resultData.getFloat("costUSD");
					cost = new BigDecimal(Math.round(costUSD*costPrecision.longValue())).divide(costPrecision);
					info = String.format(getString(R.string.call_minute_cost), cost);
				}
				if(callOperatorRouted){
					if(!Validator.isEmpty(info))
						info += " + ";
					info += getString(R.string.call_operator_charge);
				}

				// intValue truncates, so only costs of -1 or less trigger this; a cost of -0.5
				// gives intValue 0 and keeps the cost text.
				if(cost.intValue() < 0){
				    info = getString(R.string.require_internet_connection);
				    callerIdUsed = true;
				}
					
				
				phoneInputLayout.setInfo(info);
				// The label is struck through only when the estimate reports the caller ID as
				// unused while one is stored.
				showCallerIdUsed(callerIdUsed || GetAvailableCallerIdsList.getCallerId(getContext())== null);
			}else if (callType == CallType.CALLBACK){
			    // The GSM call state UUID from WorkerService is added to the result before it is
			    // passed to CallbackInfoFragment.
			    resultData.putString("GSM_CALLSTATE_UUID", WorkerService.getGsmCallStateUuid().toString());
			    showFragment(CallbackInfoFragment.class, resultData);
			}
		}
	}
	
	private void showCallerIdUsed(boolean used){
		// Only the strike-through bit is changed; the label's other paint flags are kept.
		int f = calerId.getPaintFlags();
		if(used)
			f &= ~Paint.STRIKE_THRU_TEXT_FLAG;
		else
			f |= Paint.STRIKE_THRU_TEXT_FLAG;
		calerId.setPaintFlags(f);
	}
	
	private ToneGenerator dtmf = null;
	@Override
	public void onResume() {
		super.onResume();
		try {
			// If construction throws, dtmf stays null and keypad presses make no tone.
			dtmf = new ToneGenerator(AudioManager.STREAM_SYSTEM, 50);
		} catch (Exception e) {
			dtmf = null;
		}
		setFragmentSoftInputMode();
	}
	
	@Override
	public void onPause() {
		if(dtmf != null){
			dtmf.stopTone();
			// Releasing the generator on pause and setting it to null makes the keypad handler
			// skip tones until the next onResume creates a new one.
			dtmf.release();
			dtmf = null;
		}
		super.onPause();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void updateCallInfo(){
		// Cancelling the previous estimate means a late result from an older number cannot
		// overwrite the info for the current one.
		if(callInfoRequest != null)
			requestHandler.cancelRequest(callInfoRequest);
		
		String numberString = phoneNumber.getText().toString();
		if(Validator.phoneValid(numberString)){
			phoneInputLayout.setInfo(null);
			showCallerIdUsed(true);
			// Estimates are only requested when the show-call-cost preference is on, which
			// defaults to false; otherwise a valid number leaves the info line empty.
			boolean show_cost = BeldenixApplication.getPreferenceValue(getContext(), R.string.preference_show_call_cost, false);		
		
			if(show_cost){
				callInfoRequest = BeldenixRequestFactory.estimateCall(numberString);
				requestHandler.enqueuRequest(callInfoRequest);
			}
		}else{
			phoneInputLayout.setInfo(getString(R.string.unknown_destination));
			showCallerIdUsed(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.help_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_help:

		    new InfoCarouselFragment().show(getContext());
			break;
		default:
			break;
		}

		// The superclass result is returned even when the help item was handled.
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void setFragmentSoftInputMode() {
		// Called on each resume, so the soft keyboard stays hidden and the layout is not resized
		// while the keypad is in use.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}
	
	@Override
	public int getIconResId() {
	    return R.drawable.ic_key_pad_selector;
	}
}
