/*
 * Shows an inline dialog where the user enters a phone number to register. The number is prefilled
 * from the device's line number, and numbers cached by GetImsiNumbers are offered as suggestions,
 * minus any already present as caller IDs. On OK or a keyboard action the number is validated, and
 * a send-confirmation-code request is queued through the inherited request handler. When that
 * request finishes, the fragment broadcasts a DID update and closes, then either shows a toast or
 * opens ConfirmMyNumberFragment with the result bundle.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.DialogContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.operation.GetImsiNumbers;
import com.beldenix.datadroid.operation.GetListDroidCallerId;
import com.beldenix.datadroid.operation.SendConfirmationCode;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.fragments.base.BeldenixInlineDialogFragment;
import com.beldenix.ui.custom.PhoneInputLayout;
import com.beldenix.util.Validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

@DialogContentView(R.layout.dialog_add_number)
public class AddMyNumberFragment extends BeldenixInlineDialogFragment{

    @Inject
    TelephonyManager telephonyManager;

    @InjectView(R.id.number)
    PhoneInputLayout number;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Copying the cached values into a new HashSet drops duplicate entries and gives a set the
        // filtering loop below can remove from without touching the cache's own collection.
        Set<String> imsis = new HashSet<>(GetImsiNumbers.cached(getContext()).values());
        String simCardNumber = null;
        // getLine1Number can throw, for example a SecurityException when phone-state permission is
        // missing. Any exception leaves simCardNumber null, so nothing is prefilled.
        try {
            simCardNumber = telephonyManager.getLine1Number();
        } catch (Exception e){
        }
        // Digits-only comparison ignores formatting. A SIM number that is already a caller ID is
        // not prefilled. Set entries with the same digits as a caller ID are removed.
        for (GetListDroidCallerId.CallerId callerId: GetListDroidCallerId.getAllSimCardsCached(getContext())) {
            if (simCardNumber != null && Validator.numbersOnly(callerId.getPhoneNumber()).equals(Validator.numbersOnly(simCardNumber))) {
                simCardNumber = null;
            }
            String callerDigits = Validator.numbersOnly(callerId.getPhoneNumber());
            for (Iterator<String> it = imsis.iterator(); it.hasNext(); ) {
                if (Validator.numbersOnly(it.next()).equals(callerDigits)) it.remove();
            }
        }
        String[] imsisArray = imsis.toArray(new String[imsis.size()]);
        // Sorting runs on the raw strings before they are rewritten, so the order follows the
        // original formatting. Each entry is then reduced to "+" followed by its digits.
        Arrays.sort(imsisArray);
        for (int i = 0; i < imsisArray.length; i++) imsisArray[i] = "+" + Validator.numbersOnly(imsisArray[i]);
        number.setSuggestionList(Arrays.asList(imsisArray));
        if (simCardNumber != null) number.setPhoneNumber(simCardNumber);
        number.requestFocus();
        number.setPrefixLock(true);
        number.getInput().getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit replaces the validation error set in onPositiveResult with an empty
                // one.
                number.getInput().setError("");
            }
        });
        bindDoneEvent(number.getInput().getEditText());

        setTitle(R.string.add_number);
        setPositiveText(R.string.ok);
        setNegativeText(R.string.cancel);
    }

    @Override
    protected void onPositiveResult() {
        // An invalid number keeps the dialog open with an error on the input, and no request is
        // sent.
        if (!Validator.phoneValid(getPhoneNumber())) {
            number.getInput().setError("");
            number.getInput().setError(getString(R.string.CABAPI_ConfirmCellPhoneSendCode_code_3));
            return;
        }
        hideKeyboard();
        // This method does not dismiss the dialog; dismiss happens in onRequestFinished once the
        // send-code request completes.
        requestHandler.enqueuRequest(BeldenixRequestFactory.sendConfirmationCode(getPhoneNumber()));
    }

    public String getPhoneNumber() {
        return number.getPhoneNumber();
    }

    /**
     * Keyboard actions observed on the event bus take the same validation and request path as the
     * OK button.
     */
    void onKeyboardAction(@Observes OnKeyboardAction event) {
        onPositiveResult();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        if (request.isOfType(SendConfirmationCode.OPCODE)) {
            fireGlobal(new OnDidsUpdateEvent());
            dismiss();
            // The submitted number comes back under "phone", and its digits are the key into the
            // cached caller IDs.
            String phone = resultData.getString("phone");
            GetListDroidCallerId.CallerId callerId = GetListDroidCallerId.cachedCallerIds(getContext()).get(Validator.numbersOnly(phone));
            // A missing caller ID is treated like a confirmed one and shows the same toast. Only a
            // known, unconfirmed number opens the confirm screen, which receives this same result
            // bundle.
            if (callerId == null || callerId.isConfirmed()){
                Toast.makeText(getContext(), getString(R.string.already_confirmed), Toast.LENGTH_LONG).show();
            } else {
                showFragment(ConfirmMyNumberFragment.class, resultData);
            }
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        super.onRequestCustomError(request, resultData);
        // Only a CustomRequestException gets its message shown; other error types get nothing
        // beyond the base class handling.
        Exception exception = BeldenixRequestHandler.getRequestException(resultData);
        if (exception instanceof CustomRequestException){
            Toast.makeText(getContext(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }


}
