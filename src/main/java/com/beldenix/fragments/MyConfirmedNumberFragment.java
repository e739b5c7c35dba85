/*
 * Inline dialog for one confirmed number: the "phone" argument is reduced with
 * Validator.numbersOnly and looked up among the cached caller IDs, and the dialog dismisses itself
 * when no entry is found. Delete queues a RemoveCallerId request and activate a
 * VerifyConfirmationCode request for that entry; the request callbacks then dismiss the dialog or
 * move the main activity on. An observed OnDidsUpdateEvent checks the cache again and dismisses
 * once the entry is gone.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.DialogContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetListDroidCallerId;
import com.beldenix.datadroid.operation.RemoveCallerId;
import com.beldenix.datadroid.operation.VerifyConfirmationCode;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.fragments.base.BeldenixInlineDialogFragment;
import com.beldenix.util.Validator;
import com.google.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

@DialogContentView(R.layout.dialog_confirmed_number)
public class MyConfirmedNumberFragment extends BeldenixInlineDialogFragment {

    @InjectView(R.id.delete)
    Button delete;

    @InjectView(R.id.activate)
    Button activate;

    @Inject
    MainActivity mainActivity;

    /**
     * Set in onViewCreated from the cache and refreshed by checkRemoved; the click listeners read
     * it when tapped, not when they are created.
     */
    GetListDroidCallerId.CallerId cid = null;

    public MyConfirmedNumberFragment() {
        // Only the negative button text is set here; the actions come from the layout's delete and
        // activate buttons.
        setNegativeText(R.string.cancel);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String phone = getArguments().getString("phone");
        cid = GetListDroidCallerId.cachedCallerIds(getContext()).get(Validator.numbersOnly(phone));

        // Returning early leaves both buttons without listeners.
        if (cid == null) {
            dismiss();
            return;
        }

        setTitle("+" + cid.getPhoneNumber());
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestHandler.enqueuRequest(BeldenixRequestFactory.removeCallerId(cid.getId()));
            }

        });

        // getBoolean returns false when LAST_NUMBER is absent, so delete stays visible by default.
        if (getArguments().getBoolean("LAST_NUMBER")) {
            delete.setVisibility(View.GONE);
        }

        activate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestHandler.enqueuRequest(BeldenixRequestFactory.verifyConfirmationCode("!" + cid.getPhoneNumber()));
            }
        });

        // TextUtils.isEmpty also covers a null IMSI. The check below can only hide activate
        // further: a number whose "+"-prefixed form equals the active SIM number is never offered
        // for activation.
        activate.setVisibility(TextUtils.isEmpty(BeldenixOperation.getCurrentImsi(getContext())) ? View.GONE : View.VISIBLE);
        if (String.valueOf("+" + cid.getPhoneNumber()).equals(mainActivity.getActiveSimNumber()) ) {
            activate.setVisibility(View.GONE);
        }
    }

    private void checkRemoved(@Observes OnDidsUpdateEvent didsUpdateEvent) {
        // Here the lookup key is cid.getPhoneNumber(), not the numbersOnly form of the argument
        // used in onViewCreated.
        cid = GetListDroidCallerId.cachedCallerIds(getContext()).get(cid.getPhoneNumber());
        if (cid == null) {
            dismiss();
        }

    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);

        if (request.isOfType(VerifyConfirmationCode.OPCODE)) {
            // With more than two back stack entries the activity returns to its main state;
            // otherwise it sets its initial fragment.
            if (getFragmentManager().getBackStackEntryCount() > 2) {
                mainActivity.backMainState();
            } else {
                mainActivity.setInitialFragment();
            }
        }
        if (request.isOfType(RemoveCallerId.OPCODE)) {
            // Dismisses first, then broadcasts OnDidsUpdateEvent so the other observers of that
            // event run.
            dismiss();
            fireGlobal(new OnDidsUpdateEvent());
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        super.onRequestCustomError(request, resultData);
        Exception exception = BeldenixRequestHandler.getRequestException(resultData);
        // Only CustomRequestException messages are shown as a toast; other errors get only the
        // superclass handling.
        if (exception instanceof CustomRequestException) {
            Toast.makeText(getContext(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
