/*
 * Shows an inline dialog asking the user to wait for a callback to the number given in the
 * callbackNumber argument. It stays open only while WorkerService's current GSM call-state UUID
 * equals the one passed under GSM_CALLSTATE_UUID, a check made on resume and on each call-state
 * change delivered on the UI thread.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.beldenix.classic.R;
import com.beldenix.events.OnCallsStateChanged;
import com.beldenix.fragments.base.BeldenixInlineDialogFragment;
import com.beldenix.service.WorkerService;

import roboguice.event.EventThread;
import roboguice.event.Observes;

public class CallbackInfoFragment extends BeldenixInlineDialogFragment {

    public static final String GSM_CALLSTATE_UUID = "GSM_CALLSTATE_UUID";

    {
        // Sets the OK button when the instance is built; onCreateView sets it again along with the
        // title and message.
        setPositiveText(R.string.ok);
    }

    @Override
    protected void onPositiveResult() {
        super.onPositiveResult();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.callback);
        setMessage(getString(R.string.wait_callback, getArguments().getString("callbackNumber")));
        setPositiveText(R.string.ok);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        String gsmCallStateUuid = WorkerService.getGsmCallStateUuid().toString();
        if(!gsmCallStateUuid.equals(getStateUuid())){
            dismiss();
        }
    }

    /**
     * Gives null when there are no arguments, so the comparisons above and below then dismiss the
     * dialog.
     */
    String getStateUuid() {
        Bundle params = getArguments();
        return params == null? null:getArguments().getString(GSM_CALLSTATE_UUID);
    }

    /**
     * Repeats the onResume check on each call-state change event.
     */
    void callStateChanged(@Observes(EventThread.UI) OnCallsStateChanged state) {
        String gsmCallStateUuid = WorkerService.getGsmCallStateUuid().toString();
        if(!gsmCallStateUuid.equals(getStateUuid())){
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setFragmentSoftInputMode() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hideKeyboard();
    }
}
