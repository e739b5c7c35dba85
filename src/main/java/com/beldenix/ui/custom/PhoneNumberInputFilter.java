/*
 * Input filter for phone numbers that prepends a plus to text inserted at the very start. It keeps
 * an optional protected prefix from being edited away and rejects every edit once the existing
 * text is longer than 20 characters.
 */
package com.beldenix.ui.custom;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class PhoneNumberInputFilter implements InputFilter {

    private String protectedPrefix = null;

    public void setProtectedPrefix(String prefix) {
        this.protectedPrefix = prefix;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // prepend the + sign if missing
        if ((start == 0) && (dstart == 0) && (!source.toString().startsWith("+"))) {
            source = "+" + source;
            end++;
        }

        // apply digit
        SpannableStringBuilder resultAnticipated = new SpannableStringBuilder(dest);
        resultAnticipated.delete(dstart, dend);
        resultAnticipated.insert(dstart, source, start, end);

        // force protected prefix if anticipated result doesn't contain it
        if ((protectedPrefix != null) && (!protectedPrefix.isEmpty()) && (!resultAnticipated.toString().startsWith(protectedPrefix))) {
            // Substitutes the prefix characters the edit replaced, which undoes it. With prefix
            // "+33" and text "+33612", deleting index 2 (dstart 2, dend 3) anticipates "+3612", so
            // "3" is returned instead. A pure insertion at 0 returns the whole prefix.
            source = protectedPrefix.substring(Math.min(protectedPrefix.length(), dstart), Math.min(protectedPrefix.length(), dend));
            if ((dstart == 0) && (dstart == dend)) {
                source = protectedPrefix;
            }
        }

        // no length over 20
        if (dest.length() > 20) {
            return "";
        }

        return source;
    }

}
