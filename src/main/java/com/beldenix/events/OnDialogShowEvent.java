/*
 * Event carrying the BeldenixDialogFragment being shown, returned unchanged by getDialogFragment.
 */
package com.beldenix.events;

import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;

public class OnDialogShowEvent {

    private BeldenixDialogFragment dialogFragment;

    public OnDialogShowEvent(BeldenixDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    public BeldenixDialogFragment getDialogFragment() {
        return dialogFragment;
    }

}
