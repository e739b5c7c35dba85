/*
 * Shows one DID's details and lets the user edit its call forwarding, voicemail and message
 * forwarding rules, held in a single settings object. onCreate finds the full DID in the active
 * list and either restores settings from saved state or asks for them. onViewCreated attaches
 * listeners that write every edit into settings and call updateSettings, which copies the whole
 * object back into the views. Load, save, release and cost-lookup results come back through
 * onRequestFinished, and picker and confirmation choices through onDialogResult. Saving or
 * releasing closes the screen once the request finishes.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.GetDIDs;
import com.beldenix.datadroid.operation.GetDestinationCost;
import com.beldenix.datadroid.operation.GetSimpleVoiceRulesForDid;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.datadroid.operation.ReleaseDid;
import com.beldenix.datadroid.operation.SetSimpleVoiceRulesForDid;
import com.beldenix.events.OnContextTargetedDialogResult;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.beldenix.fragments.dialog.ForwardTypeDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.ui.custom.PhoneNumberInputFilter;
import com.beldenix.ui.custom.RegexpInputFilter;
import com.beldenix.util.Validator;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Set;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

/**
 * The toolbar annotation supplies the layout, and each InjectView field is bound to a view from
 * it; these view fields are only usable from onViewCreated on.
 */
@ToolbarContentView(R.layout.fragment_number_settings)
public class NumberSettingsFragment extends BeldenixToolbarFragment {
    /**
     * Keys for the saved-state bundle. DEST_ITEM is put on cost-lookup requests instead, and its
     * value, 1 or 2, tells the result handlers which voice destination field the answer belongs
     * to.
     */
    private static final String CALL_FORWARD_OPENED = "CALL_FORWARD_OPENED";
    private static final String MESSAGE_FORWARD_OPENED = "MESSAGE_FORWARD_OPENED";
    private static final String DEST_ITEM = "DEST_ITEM";
    private static final String SETTINGS = "SETTINGS";

    /**
     * Callers must create the fragment with arguments that contain this key, because onCreate
     * reads getArguments() with no null check.
     */
    public static final String DID_FIELD = "DID";

    /**
     * Request codes for the four forward-type pickers. The code passed to the dialog comes back
     * with its result, and onDialogResult uses it to decide which setting the chosen type changes.
     */
    public static final Integer ACTION_FIRST_FORWARD = 101;
    public static final Integer ACTION_SECOND_FORWARD = 102;
    public static final Integer ACTION_PHONE_FORWARD = 103;
    public static final Integer ACTION_EMAIL_FORWARD = 104;
    /**
     * Request code for the yes/no dialog that confirms releasing the DID; only a positive answer
     * sends the release request.
     */
    private static final Integer ACTION_RELEASE_DID = 2;

    @InjectView(R.id.number)
    TextView number;
    @InjectView(R.id.setup_date)
    TextView setupDate;
    @InjectView(R.id.monthly_fee)
    TextView monthlyFee;
    @InjectView(R.id.setup_fee)
    TextView setupFee;
    @InjectView(R.id.phone_name)
    EditText phoneName;

    /**
     * Starts as a bare object that holds only the id. It works as the search key for List.indexOf
     * in onCreate, so the match depends on ActiveDID's equals, and it is then swapped for the full
     * entry.
     */
    GetDIDs.ActiveDID did = new GetDIDs.ActiveDID();
    /**
     * The shared model that every listener writes to and updateSettings reads from. It is replaced
     * as a whole when the load request finishes or when saved state is restored.
     */
    GetSimpleVoiceRulesForDid.Info settings = null;

    /**
     * Whether the call and message forwarding sections are expanded; the opener labels toggle
     * these flags, and they are saved across recreation.
     */
    boolean callForwardOpened = false;
    boolean messageForwardOpened = false;

    @InjectView(R.id.first_forward_type)
    ImageView firstForwardType;
    @InjectView(R.id.first_forward_number)
    EditText firstForwardNumber;
    @InjectView(R.id.second_forward_click)
    LinearLayout secondForwardClick;
    @InjectView(R.id.second_forward_number)
    EditText secondForwardNumber;
    @InjectView(R.id.second_forward_type)
    ImageView secondForwardType;
    @InjectView(R.id.first_number_timeout)
    SeekBar firstNumberTimeout;
    @InjectView(R.id.second_number_timeout)
    SeekBar secondNumberTimeout;
    @InjectView(R.id.second_timeout_label_area)
    ViewGroup secondTimeoutLabelArea;
    @InjectView(R.id.first_timeout_label_area)
    ViewGroup firstTimeoutLabelArea;
    @InjectView(R.id.second_forward_area)
    ViewGroup secondForwardArea;
    @InjectView(R.id.first_timeout_value)
    TextView firstTimeoutValue;
    @InjectView(R.id.second_timeout_value)
    TextView secondTimeoutValue;
    @InjectView(R.id.call_forward_opener)
    TextView callForwardOpener;
    @InjectView(R.id.message_forward_opener)
    TextView messageForwardOpener;
    @InjectView(R.id.call_forward_area)
    LinearLayout callForwardArea;
    @InjectView(R.id.remove_did)
    Button removeDid;
    @InjectView(R.id.message_forward_area)
    LinearLayout messageForwardArea;
    @InjectView(R.id.sms_email)
    EditText smsEmail;
    @InjectView(R.id.sms_phone)
    EditText smsPhone;
    @InjectView(R.id.first_forward_number_info)
    TextInputLayout firstForwardNumberInfo;
    @InjectView(R.id.second_forward_number_info)
    TextInputLayout secondForwardNumberInfo;
    @InjectView(R.id.sms_email_info)
    TextInputLayout smsEmailEnfo;
    @InjectView(R.id.sms_phone_info)
    TextInputLayout smsPhoneEnfo;
    @InjectView(R.id.first_forward_click)
    LinearLayout firstForwardClick;
    @InjectView(R.id.sms_email_click)
    LinearLayout smsEmailClick;
    @InjectView(R.id.sms_phone_click)
    LinearLayout smsPhoneClick;
    @InjectView(R.id.sms_email_mode)
    ImageView smsEmailMode;
    @InjectView(R.id.sms_phone_mode)
    ImageView smsPhoneMode;
    @InjectView(R.id.second_number_active)
    CheckBox secondNumberActive;
    @InjectView(R.id.use_voice_mail)
    CheckBox useVoiceMail;

    /**
     * The last lookup key per voice destination, at index position minus one. updateCostInfo acts
     * only when a field's key changes. onViewCreated creates a new array, so every field is
     * checked again after the view is rebuilt.
     */
    String[] lastphonenumber = null;
    /**
     * Scale for rounding per-minute costs to three decimals. For example, costUSD 0.01234 times
     * 1000 is 12.34, which rounds to 12, and 12 divided by 1000 is 0.012. Dividing by 1000 always
     * ends, so BigDecimal.divide cannot throw here.
     */
    BigDecimal costPrecision = new BigDecimal(1000);
    /**
     * The pending cost lookup for each voice field, kept so a newer lookup for the same field can
     * cancel the older one first.
     */
    private Request firstRequest;
    private Request secondRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings starts as an empty object that holds only the DID id, so listeners and
        // updateSettings have something to work on before the load request returns.
        did.id = getArguments().getString(DID_FIELD);
        settings = new GetSimpleVoiceRulesForDid.Info();
        settings.setDidid(did.id);
        ArrayList<GetDIDs.ActiveDID> dids = GetDIDs.active(getContext());
        // If the DID is no longer among the active ones, the screen leaves the back stack and the
        // rest of onCreate is skipped.
        int i = dids.indexOf(did);
        if (i < 0) {
            getFragmentManager().popBackStack();
            return;
        }
        did = dids.get(i);
        // On recreation the saved settings, which may hold unsaved edits, are used and no load is
        // sent. Otherwise the load request is queued, and onRequestFinished replaces settings with
        // its result.
        if (savedInstanceState != null) {
            callForwardOpened = savedInstanceState.getBoolean(CALL_FORWARD_OPENED);
            messageForwardOpened = savedInstanceState.getBoolean(MESSAGE_FORWARD_OPENED);
            settings = (GetSimpleVoiceRulesForDid.Info) savedInstanceState.getSerializable(SETTINGS);
        } else {
            requestHandler.enqueuCollapsedRequest(BeldenixRequestFactory.getSimpleVoiceRulesForDid(did));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Two slots, one per voice destination; both start null, so the first key computed for
        // each field always counts as changed.
        lastphonenumber = new String[2];
        callForwardOpener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateSettings sets the section's visibility from this flag, so toggling it and
                // re-rendering expands or collapses the section.
                callForwardOpened = !callForwardOpened;
                updateSettings();
            }
        });
        messageForwardOpener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageForwardOpened = !messageForwardOpened;
                updateSettings();
            }
        });


        getToolbar().inflateMenu(R.menu.number_settings_menu);
        // Save hides the keyboard and sends the current settings. When the save finishes,
        // onRequestFinished logs an event and pops the screen; a rules error shows a dialog and
        // the screen stays.
        getToolbar().getMenu().findItem(R.id.menu_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                hideKeyboard();
                requestHandler.enqueuCollapsedRequest(BeldenixRequestFactory.setSimpleVoiceRulesForDid(settings));
                return true;
            }
        });
        phoneName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is copied into the name. Calling setText in updateSettings also fires
                // this watcher, which writes the same value back. The null check covers a load
                // result that held no settings.
                if (settings != null) {
                    settings.setName(s.toString());
                }
            }
        });
        removeDid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only asks the user to confirm; the release request is sent from
                // onDialogResult when the ACTION_RELEASE_DID answer is positive.
                new BeldenixAlertDialogFragment.Builder(getContext())
                        .setPositiveText(R.string.yes)
                        .setRequestCode(ACTION_RELEASE_DID)
                        .setNegativeText(R.string.no)
                        .setTitle(did.getNumber())
                        .setCancelable(true)
                        .setMessage(getString(R.string.delete_did) + "?")
                        .show();
            }
        });
        firstForwardClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first destination can be BELDENIX, PHONE or SIP, with no OFF. The current
                // type is preselected, and the choice comes back with ACTION_FIRST_FORWARD.
                new ForwardTypeDialogFragment().setAvailableTypes(
                        GetSimpleVoiceRulesForDid.ForwardType.BELDENIX,
                        GetSimpleVoiceRulesForDid.ForwardType.PHONE,
                        GetSimpleVoiceRulesForDid.ForwardType.SIP
                ).setCurrentValue(settings.getVoice().getFirstForwardType())
                        .setRequestCode(ACTION_FIRST_FORWARD)
                        .show(getContext());
            }
        });
        firstForwardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With BELDENIX the field shows a fixed label rather than a destination, so the
                // label is not stored as the destination.
                if (!settings.getVoice().getFirstForwardType().equals(GetSimpleVoiceRulesForDid.ForwardType.BELDENIX)) {
                    settings.getVoice().setFirstForwardDest(s.toString());
                }
                // updateCostInfo compares keys first, so edits that leave the digits unchanged,
                // such as adding a space to a phone number, start no new lookup.
                updateCostInfo();
            }
        });
        firstNumberTimeout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is taken as the timeout value. This also fires for programmatic
                // setProgress calls from updateSettings and onDialogResult, so those changes reach
                // settings too.
                settings.getVoice().setFirstForwardTimeOut(i);
                updateSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        secondForwardClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second destination can be OFF, PHONE or SIP. OFF replaces the BELDENIX
                // option that the first destination has.
                new ForwardTypeDialogFragment().setAvailableTypes(
                        GetSimpleVoiceRulesForDid.ForwardType.OFF,
                        GetSimpleVoiceRulesForDid.ForwardType.PHONE,
                        GetSimpleVoiceRulesForDid.ForwardType.SIP
                ).setCurrentValue(settings.getVoice().getSecondForwardType())
                        .setRequestCode(ACTION_SECOND_FORWARD)
                        .show(getContext());
            }
        });
        secondForwardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While the type is OFF the field shows the no_forward label. That label is kept
                // out of the stored destination, in the same way as the BELDENIX case above.
                if (!settings.getVoice().getSecondForwardType().equals(GetSimpleVoiceRulesForDid.ForwardType.OFF)) {
                    settings.getVoice().setSecondForwardDest(s.toString());
                }
                updateCostInfo();
            }
        });
        secondNumberTimeout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The same flow as the first timeout, but for the second destination.
                settings.getVoice().setSecondForwardTimeOut(i);
                updateSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        secondNumberActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Copies the check state into settings. updateSettings then sets the box's label
                // to on or off to match.
                settings.getVoice().setSecondForwardEnabled(b);
                updateSettings();
            }
        });
        useVoiceMail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.getVoice().setVoiceMailEnable(b);
                // Turning voicemail on with an empty email, or one that is just "+", fills in the
                // account login and sets the voicemail type to EMAIL. The email getter must not
                // return null here, because isEmpty is called on it directly.
                if (b && (settings.getVoice().getVoiceMailEmail().isEmpty() || settings.getVoice().getVoiceMailEmail().equals("+"))) {
                    settings.getVoice().setVoiceMailEmail(GetUserData.getAccountLogin(getContext()));
                    settings.getVoice().setVoiceMailType(GetSimpleVoiceRulesForDid.ForwardType.EMAIL);
                }
                updateSettings();
            }
        });

        smsEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // When email forwarding of messages is off, the field shows the no_forward label,
                // so only text typed while it is enabled is stored and priced.
                if (settings.getSms().getEmailEnable()) {
                    settings.getSms().setEmail(s.toString());
                    updateCostInfo();
                }
            }
        });
        smsPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The same rule for the message phone field: text is stored and priced only while
                // phone forwarding is enabled.
                if (settings.getSms().getPhoneEnable()) {
                    settings.getSms().setPhone(s.toString());
                    updateCostInfo();
                }
            }
        });
        smsEmailClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message settings keep an enabled flag rather than a type, so the current picker
                // value is built from the flag: EMAIL when enabled, OFF when not.
                new ForwardTypeDialogFragment().setAvailableTypes(
                        GetSimpleVoiceRulesForDid.ForwardType.OFF,
                        GetSimpleVoiceRulesForDid.ForwardType.EMAIL
                ).setCurrentValue(settings.getSms().getEmailEnable() ? GetSimpleVoiceRulesForDid.ForwardType.EMAIL : GetSimpleVoiceRulesForDid.ForwardType.OFF)
                        .setRequestCode(ACTION_EMAIL_FORWARD)
                        .show(getContext());
            }
        });
        smsPhoneClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ForwardTypeDialogFragment().setAvailableTypes(
                        GetSimpleVoiceRulesForDid.ForwardType.OFF,
                        GetSimpleVoiceRulesForDid.ForwardType.PHONE
                ).setCurrentValue(settings.getSms().getPhoneEnable() ? GetSimpleVoiceRulesForDid.ForwardType.PHONE : GetSimpleVoiceRulesForDid.ForwardType.OFF)
                        .setRequestCode(ACTION_PHONE_FORWARD)
                        .show(getContext());
            }
        });
        // The message section and its opener are shown only when the DID has FAX or SMS. The
        // updateSettings call after this sets messageForwardArea from messageForwardOpened, so
        // only the opener keeps the result of this check.
        Set<DID.Feature> features = did.getFeatures();
        boolean fax = features.contains(DID.Feature.FAX);
        boolean sms = features.contains(DID.Feature.SMS);
        fax = fax || sms;
        messageForwardArea.setVisibility(fax ? View.VISIBLE : View.GONE);
        messageForwardOpener.setVisibility(fax ? View.VISIBLE : View.GONE);
        updateSettings();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CALL_FORWARD_OPENED, callForwardOpened);
        outState.putBoolean(MESSAGE_FORWARD_OPENED, messageForwardOpened);
        // settings is serializable and is saved whole, so edits not yet sent survive recreation
        // without a new load.
        outState.putSerializable(SETTINGS, settings);
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // Only cost lookups carry DEST_ITEM 1 or 2, so a connection error is shown under the
        // matching destination field, and super then handles it as usual.
        if (request.getInt(DEST_ITEM) == 1) {
            firstForwardNumberInfo.setError(getString(R.string.no_internet_connection));
        }
        if (request.getInt(DEST_ITEM) == 2) {
            secondForwardNumberInfo.setError(getString(R.string.no_internet_connection));
        }

        super.onRequestConnectionError(request, statusCode);
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        super.onRequestCustomError(request, resultData);
        // Only forward-rule validation errors get their own dialog, which shows the exception
        // message; all other errors are left to super.
        Exception e = BeldenixRequestHandler.getRequestException(resultData);
        if (e instanceof SetSimpleVoiceRulesForDid.ForwardRulesException) {
            new BeldenixAlertDialogFragment.Builder(getContext())
                    .setTitle(R.string.check_params)
                    .setMessage(e.getMessage())
                    .setPositiveText(R.string.ok)
                    .show();
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        if (request.isOfType(GetSimpleVoiceRulesForDid.OPCODE)) {
            // The loaded rules replace settings as a whole, and the view is re-rendered from them.
            settings = (GetSimpleVoiceRulesForDid.Info) resultData.getSerializable("DID_SETTINGS");
            updateSettings();
        }

        if (request.isOfType(SetSimpleVoiceRulesForDid.OPCODE)) {
            ReporterHelper.event(ReporterHelper.Category.DIDs, ReporterHelper.Action.Settings, did.getNumber());
        }


        // isOfType with two opcodes matches either of them, so both a finished save and a finished
        // release close the screen.
        if (request.isOfType(SetSimpleVoiceRulesForDid.OPCODE, ReleaseDid.OPCODE)) {
            getFragmentManager().popBackStack();
        }
        if (request.isOfType(GetDestinationCost.OPCODE) && resultData != null) {
            // The text falls back to invalid_phone_ unless the result says a destination was
            // found; it is then placed as the error text under the field named by DEST_ITEM.
            CharSequence text = getText(R.string.invalid_phone_);
            if (resultData.getBoolean("isFound")) {
                BigDecimal c = new BigDecimal(new Integer(Math.round(resultData.getFloat("costUSD") * costPrecision.longValue())));
                c = c.divide(costPrecision);
                String name = resultData.getString("RESULT_DESTINATION_NAME");
                // An empty destination name is left out. For example, a name "Mobile" and a cost
                // of 0.012 give "Mobile " followed by the formatted call_minute_cost string.
                text = (TextUtils.isEmpty(name) ? "" : name + " ") + String.format(getString(R.string.call_minute_cost), c);
            }
            if (request.getInt(DEST_ITEM) == 1) {
                firstForwardNumberInfo.setError(text);
            }
            if (request.getInt(DEST_ITEM) == 2) {
                secondForwardNumberInfo.setError(text);
            }

        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.did_settings);
    }


    /**
     * Updates the hint under one voice field. The key is "+" plus the digits for PHONE, for
     * example "+555123" for "(555) 123", and a marked type name for any other type, so a type
     * change always counts as a change. When the key changes, non-phone types show free_of_charge
     * and OFF shows nothing. A valid phone number starts a cost lookup and clears the hint until
     * the result arrives. An invalid one shows invalid_phone_ only if the key holds any digits.
     * position must be 1 or 2, because it indexes lastphonenumber.
     */
    private void updateCostInfo(GetSimpleVoiceRulesForDid.ForwardType current, int position, String number, TextInputLayout info) {
        String freeOfCharge = getString(R.string.free_of_charge);
        String message = freeOfCharge;
        String s = current.equals(GetSimpleVoiceRulesForDid.ForwardType.PHONE) ? "+" + Validator.numbersOnly(number) : "*#!__" + current.name() + "__!#*";
        int i = position - 1;
        if (!s.equals(lastphonenumber[i])) {
            lastphonenumber[i] = s;
            if (current.equals(GetSimpleVoiceRulesForDid.ForwardType.OFF)) {
                // OFF forwards nowhere, so it shows an empty hint instead of free_of_charge.
                freeOfCharge = "";
            }
            message = freeOfCharge;
            if (current.equals(GetSimpleVoiceRulesForDid.ForwardType.PHONE)) {
                if (Validator.phoneValid(s)) {
                    Request r = position == 2 ? secondRequest : firstRequest;
                    // Any pending lookup for this field is cancelled before the new delayed one is
                    // queued, and DEST_ITEM tags it so the result goes to the right field. The 200
                    // is passed to the factory's delayed lookup as it stands.
                    requestHandler.cancelRequest(r);
                    r = BeldenixRequestFactory.getDestinationCostDelayed(200, "phone", s).put(DEST_ITEM, position);
                    requestHandler.enqueuRequest(r);
                    if (position == 2) secondRequest = r; else firstRequest = r;
                    message = "";
                } else {
                    message = "";
                    if (!TextUtils.isEmpty(Validator.numbersOnly(s))) {
                        message = getString(R.string.invalid_phone_);
                    }
                }
            }
            info.setError(message);
        }
    }

    /**
     * Refreshes both voice hints and then the two message hints. A message hint is shown only when
     * that forward is enabled and has content; the phone one needs at least one digit. setError is
     * called only when the text differs from what is shown.
     */
    private void updateCostInfo() {
        updateCostInfo(settings.getVoice().getFirstForwardType(), 1, settings.getVoice().getFirstForwardDest(), firstForwardNumberInfo);
        updateCostInfo(settings.getVoice().getSecondForwardType(), 2, settings.getVoice().getSecondForwardDest(), secondForwardNumberInfo);
        String message = (String) smsEmailEnfo.getError();
        String freeOfCharge = "";
        if (settings.getSms().getEmailEnable() && !TextUtils.isEmpty(settings.getSms().getEmail())) {
            freeOfCharge = getString(R.string.sms_email_forward_cost);
        }
        if (!freeOfCharge.equals(message)) {
            smsEmailEnfo.setError(freeOfCharge);
        }
        message = (String) smsPhoneEnfo.getError();
        freeOfCharge = "";
        if (settings.getSms().getPhoneEnable() && !TextUtils.isEmpty(Validator.numbersOnly(settings.getSms().getPhone()))) {
            freeOfCharge = getString(R.string.sms_phone_forward_cost);
        }
        if (!freeOfCharge.equals(message)) {
            smsPhoneEnfo.setError(freeOfCharge);
        }

    }

    /**
     * Each branch matches a request code together with a positive result, and only those act. The
     * chosen forward type comes back as the dialog's user data.
     */
    public void onDialogResult(@Observes OnContextTargetedDialogResult result) {
        if (result.is(BeldenixDialogFragment.DialogResult.POSITIVE, ACTION_RELEASE_DID)) {
            requestHandler.enqueuCollapsedRequest(BeldenixRequestFactory.releaseDid(did));
        }
        if (result.is(BeldenixDialogFragment.DialogResult.POSITIVE, ACTION_FIRST_FORWARD)) {
            GetSimpleVoiceRulesForDid.ForwardType newTpe = ((GetSimpleVoiceRulesForDid.ForwardType) result.getUserData());
            // Nothing happens if the same type is picked again. Otherwise the old destination is
            // cleared, since it does not fit the new type. The cursor is then moved to the end of
            // whatever text the field now shows.
            if (!newTpe.equals(settings.getVoice().getFirstForwardType())) {
                // Leaving BELDENIX resets the first timeout to the default. The SeekBar listener
                // then writes that value into the settings.
                if (GetSimpleVoiceRulesForDid.ForwardType.BELDENIX.equals(settings.getVoice().getFirstForwardType())) {
                    firstNumberTimeout.setProgress(GetSimpleVoiceRulesForDid.DEFAULT_TIMEOUT);
                }
                settings.getVoice().setFirstForwardType(newTpe);
                settings.getVoice().setFirstForwardDest("");
                updateSettings();
                if (newTpe == GetSimpleVoiceRulesForDid.ForwardType.BELDENIX) {
                    // updateSettings has already written this label. It is set again here after
                    // the empty destination was rendered, so the field ends up showing it.
                    firstForwardNumber.setText(R.string.all_account_devices);
                }
                firstForwardNumber.setSelection(firstForwardNumber.getText().length());
            }
        }
        if (result.is(BeldenixDialogFragment.DialogResult.POSITIVE, ACTION_SECOND_FORWARD)) {
            GetSimpleVoiceRulesForDid.ForwardType newTpe = ((GetSimpleVoiceRulesForDid.ForwardType) result.getUserData());
            if (!newTpe.equals(settings.getVoice().getSecondForwardType())) {
                // Switching the second destination on from OFF resets its timeout to the default.
                // The SeekBar listener then stores that value.
                if (GetSimpleVoiceRulesForDid.ForwardType.OFF.equals(settings.getVoice().getSecondForwardType())) {
                    secondNumberTimeout.setProgress(GetSimpleVoiceRulesForDid.DEFAULT_TIMEOUT);
                }
                settings.getVoice().setSecondForwardType(newTpe);
                settings.getVoice().setSecondForwardDest("");
                updateSettings();
                if (newTpe == GetSimpleVoiceRulesForDid.ForwardType.OFF) {
                    // Writes the no_forward label after rendering, as the first branch does for
                    // BELDENIX.
                    secondForwardNumber.setText(R.string.no_forward);
                }
                secondForwardNumber.setSelection(secondForwardNumber.getText().length());
            }
        }
        if (result.is(BeldenixDialogFragment.DialogResult.POSITIVE, ACTION_EMAIL_FORWARD)) {
            GetSimpleVoiceRulesForDid.ForwardType newTpe = ((GetSimpleVoiceRulesForDid.ForwardType) result.getUserData());
            // Email forwarding is on for any choice other than OFF. When it is turned on, the
            // field gets focus and the cursor goes to the end, ready for input.
            settings.getSms().setEmailEnable(!newTpe.equals(GetSimpleVoiceRulesForDid.ForwardType.OFF));
            updateSettings();
            if (newTpe.equals(GetSimpleVoiceRulesForDid.ForwardType.EMAIL)) {
                smsEmail.requestFocus();
                smsEmail.setSelection(smsEmail.length());
            }
        }
        if (result.is(BeldenixDialogFragment.DialogResult.POSITIVE, ACTION_PHONE_FORWARD)) {
            GetSimpleVoiceRulesForDid.ForwardType newTpe = ((GetSimpleVoiceRulesForDid.ForwardType) result.getUserData());
            // The same handling for the message phone forward: enabled for any choice other than
            // OFF, and the field gets focus when enabled.
            settings.getSms().setPhoneEnable(!newTpe.equals(GetSimpleVoiceRulesForDid.ForwardType.OFF));
            updateSettings();
            if (newTpe.equals(GetSimpleVoiceRulesForDid.ForwardType.PHONE)) {
                smsPhone.requestFocus();
                smsPhone.setSelection(smsPhone.length());
            }
        }

    }


    /**
     * Copies all of settings into the views. Each setText and setProgress here fires the listeners
     * set up in onViewCreated, which write the same values back. Repeated cost lookups are avoided
     * by the key check in updateCostInfo. The input filters are set before the text, because they
     * can write fixed labels into fields.
     */
    private void updateSettings() {
        updateCostInfo();
        setInputFilter(settings.getVoice().getFirstForwardType(), firstForwardNumberInfo);
        setInputFilter(settings.getVoice().getSecondForwardType(), secondForwardNumberInfo);
        setInputFilter(settings.getSms().getEmailEnable() ? GetSimpleVoiceRulesForDid.ForwardType.EMAIL : GetSimpleVoiceRulesForDid.ForwardType.OFF, smsEmailEnfo);
        setInputFilter(settings.getSms().getPhoneEnable() ? GetSimpleVoiceRulesForDid.ForwardType.PHONE : GetSimpleVoiceRulesForDid.ForwardType.OFF, smsPhoneEnfo);

        // phoneName is filled from settings.getName() and not from did, even though the check is
        // on did.
        number.setText(did == null ? "" : did.getNumber());
        setupDate.setText(did == null ? "" : getString(R.string.setup_date, did.getCreationdate()));
        monthlyFee.setText(did == null ? "" : did.getFixRate());
        setupFee.setText(did == null ? "" : did.getSetupRate());
        phoneName.setText(did == null ? "" : settings.getName());
        callForwardArea.setVisibility(callForwardOpened ? View.VISIBLE : View.GONE);
        messageForwardArea.setVisibility(messageForwardOpened ? View.VISIBLE : View.GONE);

        firstForwardType.setImageResource(settings.getVoice().getFirstForwardType().getIconRes());
        firstForwardNumber.setText(settings.getVoice().getFirstForwardDest());
        // The seek bar and the text next to it both show the same stored timeout.
        firstNumberTimeout.setProgress(settings.getVoice().getFirstForwardTimeOut());
        firstTimeoutValue.setText(settings.getVoice().getFirstForwardTimeOut().toString());
        secondForwardType.setImageResource(settings.getVoice().getSecondForwardType().getIconRes());
        secondForwardNumber.setText(settings.getVoice().getSecondForwardDest());
        secondNumberTimeout.setProgress(settings.getVoice().getSecondForwardTimeOut());
        secondTimeoutValue.setText(settings.getVoice().getSecondForwardTimeOut().toString());
        secondNumberActive.setChecked(settings.getVoice().getSecondForwardEnabled());
        // The box's label follows its checked state, which was just set from settings.
        secondNumberActive.setText(getString(secondNumberActive.isChecked() ? R.string.on : R.string.off));

        useVoiceMail.setChecked(settings.getVoice().getVoiceMailEnable());

        smsEmailMode.setImageResource((settings.getSms().getEmailEnable() ? GetSimpleVoiceRulesForDid.ForwardType.EMAIL : GetSimpleVoiceRulesForDid.ForwardType.OFF).getIconRes());
        // A disabled message forward shows the no_forward label in a disabled field, and the
        // watchers leave settings unchanged because the forward is disabled.
        smsEmail.setText(settings.getSms().getEmailEnable() ? settings.getSms().getEmail() : getString(R.string.no_forward));
        smsEmail.setEnabled(settings.getSms().getEmailEnable());
        smsPhoneMode.setImageResource((settings.getSms().getPhoneEnable() ? GetSimpleVoiceRulesForDid.ForwardType.PHONE : GetSimpleVoiceRulesForDid.ForwardType.OFF).getIconRes());
        smsPhone.setText(settings.getSms().getPhoneEnable() ? settings.getSms().getPhone() : getString(R.string.no_forward));
        smsPhone.setEnabled(settings.getSms().getPhoneEnable());
        // With BELDENIX as the first target, the second forward is hidden and the first field is
        // locked to its label.
        boolean beldenix = settings.getVoice().getFirstForwardType().equals(GetSimpleVoiceRulesForDid.ForwardType.BELDENIX);
        secondForwardArea.setVisibility(beldenix ? View.GONE : View.VISIBLE);
        firstForwardNumber.setEnabled(!beldenix);
        if (beldenix) {
            firstForwardNumber.setText(getString(R.string.all_account_devices));
        }

        // With the second destination OFF, its field is locked to the no_forward label and its
        // timeout controls are hidden; any other type shows them and unlocks the field.
        if (settings.getVoice().getSecondForwardType().equals(GetSimpleVoiceRulesForDid.ForwardType.OFF)) {
            secondForwardNumber.setEnabled(false);
            secondForwardNumber.setText(getString(R.string.no_forward));
            secondTimeoutLabelArea.setVisibility(View.GONE);
            secondNumberTimeout.setVisibility(View.GONE);
        } else {
            secondTimeoutLabelArea.setVisibility(View.VISIBLE);
            secondNumberTimeout.setVisibility(View.VISIBLE);
            secondForwardNumber.setEnabled(true);
        }


    }

    /**
     * Sets the input type, filters and hint of a destination field to match the forward type. For
     * OFF and BELDENIX it also writes the fixed label into the field.
     */
    private void setInputFilter(GetSimpleVoiceRulesForDid.ForwardType forwardType, TextInputLayout forwardNumberInfo) {
        EditText editText = forwardNumberInfo.getEditText();
        if (editText != null) {
            // Every type starts with a 100-character limit. The branches below replace the whole
            // filter array, so each one repeats that limit alongside its own filter.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            if (forwardType.equals(GetSimpleVoiceRulesForDid.ForwardType.PHONE)) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                forwardNumberInfo.setHint(getString(R.string.phone_number));
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100), new PhoneNumberInputFilter()});
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                // OFF and BELDENIX have no hint and only a fixed label as text. The text watchers
                // keep these labels out of the stored destinations.
                if (forwardType.equals(GetSimpleVoiceRulesForDid.ForwardType.OFF)) {
                    forwardNumberInfo.setHint(null);
                    editText.setText(R.string.no_forward);
                }
                if (forwardType.equals(GetSimpleVoiceRulesForDid.ForwardType.BELDENIX)) {
                    forwardNumberInfo.setHint(null);
                    editText.setText(R.string.all_account_devices);
                }
                if (forwardType.equals(GetSimpleVoiceRulesForDid.ForwardType.SKYPE)) {
                    // Allowed input is set through a regex that matches anything other than
                    // letters, digits and . - _ /.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100), new RegexpInputFilter("[^\\p{Alnum}\\.\\-_/]")});
                    forwardNumberInfo.setHint(getString(R.string.skype_name));
                }
                if (forwardType.equals(GetSimpleVoiceRulesForDid.ForwardType.SIP)) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    // SIP and EMAIL share a pattern that also allows "@", and they differ only in
                    // the keyboard variation and the hint.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100), new RegexpInputFilter("[^\\p{Alnum}\\.\\-_/@]")});
                    forwardNumberInfo.setHint(getString(R.string.sip_uri));
                }
                if (forwardType.equals(GetSimpleVoiceRulesForDid.ForwardType.EMAIL)) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100), new RegexpInputFilter("[^\\p{Alnum}\\.\\-_/@]")});
                    forwardNumberInfo.setHint(getString(R.string.email_address));
                }
            }
        }
    }


}
