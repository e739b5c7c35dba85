/*
 * Adds a tap-to-clear icon to a text field. A text watcher shows the icon at the end of the field
 * only while it holds text, and a touch listener treats a short tap inside a strip at the field's
 * right edge as a request to empty it. The icon's state flips between checked and unchecked for
 * press feedback. The instance stays reachable through the two listeners it registers, so attach
 * needs no returned reference.
 */
package com.beldenix.ui.custom;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldenix.classic.R;

public class  ClearButton {

    private float endY;
    private float endX;
    private int startY;
    private int startX;
    /**
     * Set when ACTION_DOWN lands on the icon and cleared on the next ACTION_UP; it decides whether
     * the up event is consumed.
     */
    private boolean bClick = false;
    private Drawable clearIcon;

    protected ClearButton(TextView textView) {

        clearIcon = textView.getResources().getDrawable(R.drawable.ic_clear);
        int[] pressed = {android.R.attr.state_checked, android.R.attr.state_enabled};
        clearIcon.setState(pressed);
        clearIcon.invalidateSelf();

        DisplayMetrics metrics = textView.getResources().getDisplayMetrics();
        // Bounds are needed because setCompoundDrawables uses them as given; at density 2 they
        // become 20,0,60,40 px, a 20 dp square shifted 10 dp inside its slot.
        clearIcon.setBounds((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, metrics),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));

        textView.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                textView.setCompoundDrawables(null, null, s.toString().isEmpty() ? null : clearIcon, null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        textView.setCompoundDrawablePadding(0);
        int[] normal = {-android.R.attr.state_checked, android.R.attr.state_enabled};

        // A view keeps one touch listener, so this replaces any set before.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view == textView) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = (int) motionEvent.getX();
                            startY = (int) motionEvent.getY();
                            Rect bounds = clearIcon.getBounds();
                            // The hit area spans the full height and the last right + left pixels
                            // of the width; at density 2 with width 500 that is x 420 to 500.
                            Rect clearIconBounds = new Rect(view.getWidth() - bounds.right - bounds.left, 0, view.getWidth(), view.getHeight());
                            if(clearIconBounds.contains(startX, startY)) {
                                bClick = true;
                                clearIcon.setState(pressed);
                                clearIcon.invalidateSelf();
                                return true;
                            }
                        case MotionEvent.ACTION_UP:
                            clearIcon.setState(normal);
                            clearIcon.invalidateSelf();

                            if (bClick) {
                                bClick = false;
                                endX = motionEvent.getX();
                                endY = motionEvent.getY();
                                float disX = Math.abs(startX - endX);
                                float disY = Math.abs(startY - endY);

                                // A tap counts only if the finger moved at most 5 raw pixels on
                                // each axis; a drag that started on the icon still consumes the up
                                // event but keeps the text.
                                if (disX <= 5 && disY <= 5)
                                    textView.setText("");
                                return true;
                            }
                    }
                }
                return false;
            }
        });
    }

    public static void attach(final EditText text) {
        new ClearButton(text);
    }
}
