/*
 * Indeterminate progress bar whose animation is replaced at construction by a three-section
 * gradient stroke. The stroke uses the app's progress colours, eases in and out, and takes its
 * thickness from the progressbar_height dimension.
 */
package com.beldenix.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.beldenix.classic.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

public class BeldenixProgressBar extends SmoothProgressBar {

    public BeldenixProgressBar(Context context) {
        this(context, null);
    }

    public BeldenixProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.spbStyle);
    }

    public BeldenixProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only on a device is the custom drawable built; the layout editor keeps the parent's
        // drawable.
        if (!isInEditMode()) {
            SmoothProgressDrawable progressDrawable = new SmoothProgressDrawable.Builder(context)
                    .colors(getResources().getIntArray(R.array.progress_colors))
                    .interpolator(new FastOutSlowInInterpolator())
                    .gradients()
                    .sectionsCount(3)
                    .strokeWidth(getResources().getDimension(R.dimen.progressbar_height))
                    .speed(1)
                    .progressiveStart(false)
                    .build();
            // Replacing the indeterminate drawable here means these builder values take precedence
            // over drawable settings from XML or spbStyle.
            setIndeterminateDrawable(progressDrawable);
        }
    }
}
