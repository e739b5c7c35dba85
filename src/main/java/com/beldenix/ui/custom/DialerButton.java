/*
 * Dialer key that paints its digit and keypad letters over the normal image button. The digit
 * comes from the view's tag and the letters from the static smallText map. Both strings and the
 * two paints are built in onSizeChanged, so text size follows the button height, and onDraw only
 * uses them.
 */
package com.beldenix.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.beldenix.classic.R;

import java.util.HashMap;

public class DialerButton extends ImageButton {

    /**
     * Holds the keypad letters for each digit and is shared by every button; 1 and 0 have none.
     */
    static HashMap<String, String> smallText = new HashMap<String, String>();
    String big;
    String small;
    static {
        smallText.put("1", "");
        smallText.put("2", "ABC");
        smallText.put("3", "DEF");
        smallText.put("4", "GHI");
        smallText.put("5", "JKL");
        smallText.put("6", "MNO");
        smallText.put("7", "PQRS");
        smallText.put("8", "TUV");
        smallText.put("9", "WXYZ");
        smallText.put("0", "");
    }

    Paint bigPaint = null;
    Paint smallPaint = null;

    public DialerButton(Context context) {
        super(context);
    }

    public DialerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The tag must be set before the first layout, because it is read here and not again until
        // the size changes.
        big = String.valueOf(getTag());
        small = String.valueOf(smallText.get(big));

        super.onSizeChanged(w, h, oldw, oldh);
        bigPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bigPaint.setAntiAlias(true);
        bigPaint.setDither(true);
        bigPaint.setColor(getResources().getColor(R.color.white_third_transparent));
        // Sizes follow the height: at h = 100 the digit is 80 px squeezed to 0.8 width, and the
        // letters are 20 px widened to 1.2.
        bigPaint.setTextSize(h * 0.8f);
        bigPaint.setTextScaleX(0.8f);
        bigPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        bigPaint.setStyle(Paint.Style.FILL);
        bigPaint.setTextAlign(Paint.Align.CENTER);
        bigPaint.setStrokeWidth(0f);

        smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallPaint.setAntiAlias(true);
        smallPaint.setDither(true);
        smallPaint.setColor(getResources().getColor(R.color.white_third_transparent));
        smallPaint.setTextSize(h * 0.2f);
        smallPaint.setTextScaleX(1.2f);
        smallPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        smallPaint.setStyle(Paint.Style.FILL);
        smallPaint.setTextAlign(Paint.Align.LEFT);
        smallPaint.setStrokeWidth(0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        final int w = getWidth();
        final int h = getHeight();

        // The digit is centred at 0.3 of the width and the letters start at half the width. Ascent
        // is negative, so with h = 100 and ascent -60 the baseline is (100 + 48) / 2 = 74.
        canvas.drawText(big, 0.3f * w, (h - 0.8f * bigPaint.ascent()) / 2, bigPaint);
        canvas.drawText(small, 0.5f * w, (h - 0.8f * smallPaint.ascent()) / 2, smallPaint);

        canvas.restore();
    }
}
