/*
 * Asks the user to rate a finished call, keeping OK enabled only while the rating is above zero.
 * An OnCallComplete event passed in the arguments under EVENT pre-fills the rating from its
 * average quality. When OK is pressed, its server, codec, RTP mode, direction, delay, quality,
 * loss and duration are attached to an analytics Call/Quality event. A checkbox writes the
 * opposite of its state to the quality-test preference.
 */
package com.beldenix.fragments.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;

import com.beldenix.BeldenixApplication;
import com.beldenix.annotations.DialogContentView;
import com.beldenix.classic.R;
import com.beldenix.events.OnCallComplete;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.logging.ReporterHelper;
import com.google.android.gms.analytics.HitBuilders;

import roboguice.inject.InjectView;

@DialogContentView(R.layout.lay_quality_report)
public class QualityReportFragment extends BeldenixAlertDialogFragment {

    public static final String EVENT = "EVENT";
    @InjectView(R.id.ratingBar)
    RatingBar ratingBar;

    @InjectView(R.id.avoidme)
    CheckBox avoidme;

    @Override
    protected void onPositiveResult() {
        // The cast truncates, so a rating of 3.5 is reported as 3.
        reportQuality((int) ratingBar.getRating());
        super.onPositiveResult();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avoidme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Inverted: checking the box stores false.
                BeldenixApplication.setPreferenceValue(getContext(), R.string.preference_quality_test, !isChecked);
            }
        });

        // Starts disabled so OK cannot be pressed before a rating exists; the listener and the
        // pre-fill below enable it.
        positiveButton.setEnabled(false);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                positiveButton.setEnabled(rating > 0);
            }
        });

        if (getArguments() != null) {
            OnCallComplete event = (OnCallComplete) getArguments().get(EVENT);
            if (event != null) {
                ratingBar.setRating(event.getAvarageQuality());
                // Reads the bar back instead of the event's value, so the check uses the rating
                // the bar actually holds.
                positiveButton.setEnabled(ratingBar.getRating() > 0);
            }
        }

        setTitle(R.string.quality_dialog_descr);
        setPositiveText(R.string.ok);
        setNegativeText(R.string.cancel);
    }


    /**
     * Without arguments or an event nothing is sent. The rating becomes both the event label, as
     * text, and its value, as a long; dimension and metric slots 1 to 4 carry the call details.
     */
    private void reportQuality(int q) {
        if (getArguments() != null) {
            OnCallComplete event = (OnCallComplete) getArguments().get(EVENT);
            if (event != null) {
                HitBuilders.EventBuilder e = ReporterHelper.createEvent(ReporterHelper.Category.Call,
                        ReporterHelper.Action.Quality,
                        String.valueOf(q),
                        (long) q);
                e.setCustomDimension(1, event.getServer());
                e.setCustomDimension(2, event.getCodec());
                e.setCustomDimension(3, event.getRtpMode());
                e.setCustomDimension(4, event.getDirection());

                e.setCustomMetric(1, event.getDelay());
                e.setCustomMetric(2, event.getAvarageQuality());
                e.setCustomMetric(3, event.getLoss());
                e.setCustomMetric(4, event.getDuration());
                ReporterHelper.event(e.build());
            }
        }
    }
}
