/*
 * Event reporting a dialog's outcome, together with the dialog instance and the request code it
 * was opened with. Handlers test it with the is overloads, which match on the result, the exact
 * dialog class, the request code, or a pair of these. A handler can also mark the event canceled
 * or attach arbitrary user data for later handlers.
 */
package com.beldenix.events;

import androidx.fragment.app.DialogFragment;

import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;

public class OnContextTargetedDialogResult {

    private final DialogFragment                                   dialog;
    private final BeldenixDialogFragment.DialogResult                result;
    private final Integer                                          requestCode;
    /**
     * Starts false. Only cancel sets it, and nothing here resets it.
     */
    private       boolean                                          canceled;
    private Object userData;

    public OnContextTargetedDialogResult(DialogFragment dialog,
                                         Integer requestCode,
                                         BeldenixDialogFragment.DialogResult result) {
        this.dialog      = dialog;
        this.requestCode = requestCode;
        this.result      = result;
        this.canceled    = false;
    }

    public DialogFragment getDialog() {
        return dialog;
    }

    public BeldenixDialogFragment.DialogResult getResult() {
        return result;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean is(BeldenixDialogFragment.DialogResult comparison) {
        // A null comparison never matches, even when result is also null.
        return comparison != null && comparison.equals(result);
    }

    public boolean is(Class comparison) {
        // Matches the exact runtime class only, so a subclass of comparison does not match.
        return dialog != null && dialog.getClass().equals(comparison);
    }

    public boolean is(Integer comparison) {
        return comparison != null && comparison.equals(requestCode);
    }

    /**
     * True only when both the request code and the result match.
     */
    public boolean is(BeldenixDialogFragment.DialogResult result, Integer comparison) {
        return is(comparison) && is(result);
    }

    public boolean is(BeldenixDialogFragment.DialogResult result, Class comparison) {
        return is(result) && is(comparison);
    }


    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

}
