/*
 * Asks for a numeric code of up to six digits and turns on hidden debug mode if
 * TOTPAuth.check_code accepts it. The input field is built in onCreateContentView. Both the
 * positive button and the field's keyboard action lead to onPositiveResult, which shows a toast
 * with the outcome and closes the dialog either way.
 */
package com.beldenix.fragments.dialog;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.util.TOTPAuth;

import roboguice.event.Observes;

public class DebugActivationDialog extends BeldenixAlertDialogFragment {
    EditText code;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.hidden_debug_activate);
        setMessage(R.string.confirmation_code);
        setPositiveText(R.string.yes);
        setNegativeText(R.string.cancel);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateContentView(inflater, container, savedInstanceState);
        this.code = new EditText(inflater.getContext());
        // Input type 2 is TYPE_CLASS_NUMBER, giving a numeric keyboard; the filter caps entry at
        // six characters.
        this.code.setInputType(2);
        this.code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        this.code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting defers the soft-keyboard request until the view is attached. hasFocus is
                // not checked, so it runs on focus loss too.
                DebugActivationDialog.this.code.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) DebugActivationDialog.this.getContext().getSystemService("input_method");
                        if (imm != null) {
                            imm.showSoftInput(DebugActivationDialog.this.code, 0);
                        }
                    }
                });
            }
        });
        this.code.setText("");
        bindDoneEvent(this.code);
        return this.code;
    }

    void onKeyboardAction(@Observes OnKeyboardAction onKeyboardAction) {
        // Only events for this dialog's own field trigger the check.
        if (onKeyboardAction.getTextView().equals(this.code)) {
            onPositiveResult();
        }
    }

    @Override
    protected void onPositiveResult() {
        // Empty or unparsable input leaves the code at 0, which is still passed to the check
        // rather than rejected here.
        long enteredCode = 0;
        try {
            enteredCode = Long.parseLong(this.code.getText().toString());
        } catch (NumberFormatException e) {
        }
        boolean ok = TOTPAuth.check_code(enteredCode);
        if (ok) {
            BeldenixOperation.setHiddenDebugModeActive(getContext(), true);
            // The parent's positive handling runs only on success; the toast and dismiss run in
            // both cases.
            super.onPositiveResult();
        }
        Toast.makeText(getContext(), ok ? R.string.hidden_debug_activated : R.string.hidden_debug_wrong_code, 1).show();
        dismiss();
    }
}
