/*
 * Event carrying the BeldenixDialogFragment that was dismissed, so listeners can tell which dialog
 * closed.
 */
package com.beldenix.events;

import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;

public class OnDialogDismissEvent {

    private BeldenixDialogFragment beldenixDialogFragment;

    public OnDialogDismissEvent(BeldenixDialogFragment beldenixDialogFragment) {
        this.beldenixDialogFragment = beldenixDialogFragment;
    }

    public BeldenixDialogFragment getDialogFragment() {
        return beldenixDialogFragment;
    }

}
