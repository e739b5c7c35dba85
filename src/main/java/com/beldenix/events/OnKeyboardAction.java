/*
 * Immutable event pairing the TextView that received a keyboard action with an integer result for
 * it.
 */
package com.beldenix.events;

import android.widget.TextView;

public class OnKeyboardAction {

    private final TextView v;
    private final int      result;

    public OnKeyboardAction(TextView v, int result) {
        this.v = v;
        this.result = result;
    }

    public TextView getTextView() {
        return v;
    }

    public int getResult() {
        return result;
    }

}
