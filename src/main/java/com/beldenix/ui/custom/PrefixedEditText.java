/*
 * Autocomplete text field that shows a prefix drawn as a left compound drawable, outside the
 * editable text. setText moves the first prefixSize characters into mText and keeps the rest as
 * the editable content. onLayout resizes the drawable to the prefix's measured width, and
 * TextDrawable paints mText there. toString joins the prefix and the content again.
 */
package com.beldenix.ui.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class PrefixedEditText extends AppCompatAutoCompleteTextView {

    private String mText;
    private ColorStateList mPrefixTextColor;
    /**
     * Its constructor writes "" into the outer mText, which from then on holds the prefix text
     * this drawable paints.
     */
    private TextDrawable textDrawable = new TextDrawable("");
    private Editable editableProxy;
    private int prefixSize = 0;

    public PrefixedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mText = "";
        mPrefixTextColor = getTextColors();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
                sequence.length();
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                sequence.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                editable.length();
            }
        });
    }

    public PrefixedEditText(Context context) {
        this(context, null);
    }

    public PrefixedEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        // Example with protectPrefix(3): "+33612" becomes prefix "+33" and content "612". With the
        // default size 0 the prefix is cleared and all the text goes to the content.
        String[] splitStrings = splitText(text == null ? "" : text.toString());
        setPrefix(splitStrings[0]);
        forceLayout();
        super.setText(splitStrings[1], type);
    }

    private String[] splitText(String string) {
        // Clamped so that text shorter than the protected size becomes all prefix with empty
        // content, instead of making substring throw.
        int prefixPart = Math.min(string.length(), prefixSize);
        return new String[]{string.substring(0, prefixPart), string.substring(prefixPart)};
    }

    public void setPrefix(String prefixEnteredText) {
        mText = prefixEnteredText;
        // The requested layout pass runs onLayout, which resizes the drawable to the new prefix
        // width.
        requestLayout();
    }

    @Override
    public String toString() {
        return mText + getText().toString();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Sized on every layout to the prefix's width in the current text paint, with the text
        // size as height, so the content starts right after the prefix.
        textDrawable.setBounds(0, 0, (int) getPaint().measureText(mText), (int) getTextSize());
        setCompoundDrawables(textDrawable, null, null, null);
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setPrefixTextColor(int color) {
        mPrefixTextColor = ColorStateList.valueOf(color);
    }

    public void setPrefixTextColor(ColorStateList colorStateList) {
        mPrefixTextColor = colorStateList;
    }

    public void protectPrefix(int nbChars) {
        // Takes effect on the next setText; text already shown is not split again.
        this.prefixSize = nbChars;
    }

    private class TextDrawable extends Drawable {

        public TextDrawable(String text) {
            PrefixedEditText.this.mText = text;
        }

        @Override
        public void draw(Canvas canvas) {
            // getPaint and getDrawableState resolve to the enclosing text view, so the view's own
            // text paint is recoloured for the view's current state.
            Paint paint = getPaint();
            paint.setColor(mPrefixTextColor.getColorForState(getDrawableState(), 0));
            int baseline = PrefixedEditText.this.getLineBounds(0, null);
            canvas.drawText(mText, 0, canvas.getClipBounds().top + baseline, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return 1;
        }

    }
}
