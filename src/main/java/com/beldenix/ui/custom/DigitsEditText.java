package com.beldenix.ui.custom;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit text for a dialled number. In digit mode it takes digits only, as typed on the app's own
 * dial pad; otherwise any text. The soft keyboard shows on focus only when asked for.
 */
public class DigitsEditText extends AppCompatEditText {

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsDigit(boolean isDigit, boolean showSoftInput) {
        setInputType(isDigit ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        setFilters(isDigit ? new InputFilter[]{new DigitsOnlyInputFilter()} : new InputFilter[0]);
        setShowSoftInputOnFocus(showSoftInput);
    }
}
