/*
 * Phone-number entry that fits its text to the available width, growing it up to 60 px or
 * shrinking it until it fits. ajustSize runs after every layout, and after each text change it is
 * posted to the message queue, so it measures the updated text. After enableKeyboard, gaining
 * focus also posts a request to show the soft keyboard.
 */
package com.beldenix.ui.custom;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

public class SizedDigitsEditText extends DigitsEditText {

    private boolean forceKeyboard = false;
    /**
     * Upper bound in pixels, compared directly with the paint's text size.
     */
    private static final int MAX_FONT_SIZE = 60;

    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(SizedDigitsEditText.this, 0);
            }
        }
    };

    public SizedDigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIsDigit(true, false);
        initView();
    }

    public SizedDigitsEditText(Context context) {
        this(context, null);
        initView();
    }

    public SizedDigitsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
        // Constructors chain, so initView can run more than once; each call installs a fresh
        // filter array, leaving the same input type and filters.
        initView();
    }

    public void enableKeyboard() {
        setIsDigit(false, true);
        setInputType(InputType.TYPE_CLASS_PHONE);
        forceKeyboard = true;
        initView();
        requestFocus();
    }

    private void initView() {
        setInputType(InputType.TYPE_CLASS_PHONE);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), new PhoneNumberInputFilter()});
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && forceKeyboard)
            post(mShowImeRunnable);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ajustSize();
    }

    protected void ajustSize() {
        int mViewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int mViewHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        // Nothing to fit before the view has been measured or when padding takes all the space.
        if (mViewWidth <= 0 || mViewHeight <= 0) {
            return;
        }

        String text = getText().toString();
        if (text.length() > 0) {
            Paint paint = new Paint(getPaint());

            float originalSize = paint.getTextSize();
            float upper = originalSize;
            paint.setTextSize(upper);
            float textWidth = paint.measureText(text);

            // grow the text up to the maximum size while it fits
            while (textWidth < mViewWidth && upper < MAX_FONT_SIZE) {
                upper += 1;
                paint.setTextSize(upper);
                textWidth = paint.measureText(text);
            }
            // Applies when the starting size was already above 60, since the loop above then never
            // runs.
            if (upper > MAX_FONT_SIZE) {
                upper = MAX_FONT_SIZE;
            }
            float lower = upper;
            paint.setTextSize(lower);
            textWidth = paint.measureText(text);

            // shrink it until it fits
            while (textWidth > mViewWidth) {
                lower -= 1;
                paint.setTextSize(lower);
                textWidth = paint.measureText(text);
            }

            // setTextSize triggers another layout; in the example above that pass starts at 55,
            // grows to 56, shrinks back to 55 and, finding the size unchanged, stops.
            if (lower != originalSize) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, lower);
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Posted so the size is recalculated once the new text has been applied.
        post(new Runnable() {
            @Override
            public void run() {
                ajustSize();
            }
        });
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        post(new Runnable() {
            @Override
            public void run() {
                ajustSize();
            }
        });
    }
}
