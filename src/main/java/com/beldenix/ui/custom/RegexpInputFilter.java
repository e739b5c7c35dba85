/*
 * Input filter that deletes every match of a regular expression from inserted text; for example
 * the pattern "[^0-9]" turns typed "a1b2" into "12". Returning null accepts the insertion
 * unchanged, which happens whenever nothing matches.
 */
package com.beldenix.ui.custom;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class RegexpInputFilter implements InputFilter {

    private String filter = null;

    public RegexpInputFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // nothing inserted, nothing to check
        if (source.length() == 0)
            return null;

        // allowing spannable text
        if (source instanceof Spanned) {
            String newValue = source.subSequence(start, end).toString();
            String resultValue = newValue.replaceAll(filter, "");
            if (newValue.equals(resultValue))
                return null;
            Spannable sp = new SpannableString(resultValue);
            Spanned spanned = (Spanned) source;
            // Spans are copied position for position from the start of the inserted range, for as
            // many characters as remain after removal.
            TextUtils.copySpansFrom(spanned, start, start + sp.length(), null, sp, 0);
            return sp;
        }

        // no spannable, working with CharSequence!
        String newValue2 = source.subSequence(start, end).toString();
        // The pattern is compiled again on every call through replaceAll.
        String resultValue2 = newValue2.replaceAll(filter, "");
        if (newValue2.equals(resultValue2))
            return null;
        return resultValue2;

    }

}
