/*
 * Shows a date picker seeded from a millisecond timestamp in the fragment arguments and sends the
 * picked day back to the target as a POSITIVE result holding a Date at local midnight. Callers set
 * the start day with setSelectedDate before the dialog is created; otherwise onCreateDialog starts
 * at the current time.
 */
package com.beldenix.fragments.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;

import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;

import java.util.Calendar;
import java.util.Date;

@ViewTheme(R.style.BeldenixThemeDatePicker)
public class BeldenixDatePickerFragment extends BeldenixDialogFragment implements DatePickerDialog.OnDateSetListener
{

    private static final String DATE = "DATE";
    Calendar c = Calendar.getInstance();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        c.setTime(new Date(getArgs().getLong(DATE, System.currentTimeMillis())));
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the fields pass through
        // unchanged.
        return new DatePickerDialog(getContext(), R.style.BeldenixThemeDatePicker, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
    {
        // Month is zero-based, as DatePicker supplies it. Hour, minute, seconds
        // and milliseconds become 0.
        c.set(year, month, dayOfMonth, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        sendTargetedResult(DialogResult.POSITIVE, c.getTime());
    }

    public BeldenixDatePickerFragment setSelectedDate(Date time)
    {
        // Stored as epoch milliseconds so onCreateDialog can read it back with getLong.
        getArgs().putLong(DATE,time.getTime());
        return this;
    }
}
