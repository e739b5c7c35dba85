package com.beldenix.ui.custom;

import android.text.InputFilter;
import android.text.Spanned;

public class DigitsOnlyInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // keeps only the digits of source between start and end: "+1-2" becomes "12".
        return source.subSequence(start, end).toString().replaceAll("[^0-9]", "");
    }
}
