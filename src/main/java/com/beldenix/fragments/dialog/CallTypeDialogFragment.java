/*
 * Lets the user pick the default call type from a list of text items and toggle encryption mode.
 * Each item's click handler stores the choice through PrepareCall, closes the dialog and
 * broadcasts OnCallTypeChanged. Item state is not set directly here. Instead, refreshItems and
 * onResume broadcast an OnConnectionValidityEvent built from WorkerService.connectionValidity, and
 * the UI-thread observer onConnectionValidityChanged enables items by connection validity and
 * marks the stored default as selected.
 */
package com.beldenix.fragments.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.GetSipInfo;
import com.beldenix.datadroid.operation.PrepareCall;
import com.beldenix.events.OnCallTypeChanged;
import com.beldenix.events.OnConnectionValidityEvent;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.service.WorkerService;

import roboguice.event.EventThread;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.dialog_select_call_type)
public class CallTypeDialogFragment extends BeldenixDialogFragment {
    @InjectView(R.id.tvAuto)
    TextView auto;
    @InjectView(R.id.tvCallback)
    TextView callback;
    @InjectView(R.id.tvCallthroughDTMF)
    TextView callthroughDTMF;
    @InjectView(R.id.tvCallthroughGPRS)
    TextView callthroughGPRS;
    @InjectView(R.id.tvEncrypt)
    TextView encryption;
    @InjectView(R.id.tvGSM)
    TextView gsm;
    @InjectView(R.id.tvSIP)
    TextView sip;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The validity event never disables the auto and GSM items; only SIP, callback and the two
        // call-through items follow it.
        setupClickHandler(this.auto, PrepareCall.CallType.AUTO);
        setupClickHandler(this.sip, PrepareCall.CallType.SIP);
        setupClickHandler(this.callback, PrepareCall.CallType.CALLBACK);
        setupClickHandler(this.callthroughGPRS, PrepareCall.CallType.GPRS);
        setupClickHandler(this.callthroughDTMF, PrepareCall.CallType.DTMF);
        setupClickHandler(this.gsm, PrepareCall.CallType.GSM);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallTypeDialogFragment.this.dismiss();
            }
        });
        // The first enabled/selected state is drawn through the global event round trip rather
        // than set here.
        refreshItems();
        Window window = getDialog().getWindow();
        // Gravity 17 is Gravity.CENTER and -2 is WRAP_CONTENT, so the window is centred and sized
        // to its content.
        window.setGravity(17);
        window.setLayout(-2, -2);
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    private void refreshItems() {
        fireGlobal(new OnConnectionValidityEvent(WorkerService.connectionValidity));
    }

    private void setupClickHandler(TextView tv, final PrepareCall.CallType calltype) {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new default is persisted before OnCallTypeChanged is fired, so listeners
                // that read PrepareCall.getDefaultCallType see the new value.
                PrepareCall.setDefaultCallType(CallTypeDialogFragment.this.getContext(), calltype);
                CallTypeDialogFragment.this.dismiss();
                CallTypeDialogFragment.this.fireGlobal(new OnCallTypeChanged(calltype));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-broadcasts on resume so the items reflect any change to validity or to the stored
        // default made while the dialog was hidden.
        fireGlobal(new OnConnectionValidityEvent(WorkerService.connectionValidity));
    }

    /**
     * RoboGuice calls this on the UI thread for every OnConnectionValidityEvent, not only those
     * fired by this dialog. Selection comes from the stored default, not from the event, so a
     * stored type whose item is disabled still shows as selected.
     */
    void onConnectionValidityChanged(@Observes(EventThread.UI) OnConnectionValidityEvent event) {
        PrepareCall.CallType type = PrepareCall.getDefaultCallType(getContext());
        this.auto.setSelected(type == PrepareCall.CallType.AUTO);
        this.sip.setEnabled(event.getConnection().isSipValid);
        this.sip.setSelected(type == PrepareCall.CallType.SIP);
        this.callback.setEnabled(event.getConnection().isCallbackValid);
        this.callback.setSelected(type == PrepareCall.CallType.CALLBACK);
        this.callthroughGPRS.setEnabled(event.getConnection().isCallThroughGprsValid);
        this.callthroughGPRS.setSelected(type == PrepareCall.CallType.GPRS);
        this.callthroughDTMF.setEnabled(event.getConnection().isCallThroughDtmfValid);
        this.callthroughDTMF.setSelected(type == PrepareCall.CallType.DTMF);
        this.gsm.setSelected(type == PrepareCall.CallType.GSM);
        // The encryption listener is reassigned on every event. Toggling flips the stored secure
        // mode and re-fires the validity event, which comes back here to redraw the label.
        this.encryption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetSipInfo.toggleSecureMode(CallTypeDialogFragment.this.getContext());
                CallTypeDialogFragment.this.refreshItems();
            }
        });
        setEncryptStateIsOn(GetSipInfo.getSecureMode(getContext()));
    }

    private void setEncryptStateIsOn(boolean b) {
        // On shows the upper-cased "on" string under the label, in the primary colour with the
        // active lock icon. Off uses light grey and the plain lock icon.
        if (b) {
            this.encryption.setText(getContext().getString(R.string.encryption) + "\n" + getContext().getString(R.string.on).toUpperCase());
            this.encryption.setTextColor(getContext().getResources().getColor(R.color.color_primary));
            this.encryption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_lock_act, 0, 0, 0);
            return;
        }
        this.encryption.setText(getContext().getString(R.string.encryption) + "\n" + getContext().getString(R.string.off).toUpperCase());
        this.encryption.setTextColor(getContext().getResources().getColor(R.color.greyTextLight));
        this.encryption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_lock, 0, 0, 0);
    }
}
