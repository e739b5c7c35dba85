/*
 * Reuses the support dialog's buttons and actions but shows handout title and message text.
 */
package com.beldenix.fragments.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldenix.classic.R;
import com.beldenix.logging.ReporterHelper;

public class BeldenixHandoutFragment extends BeldenixSupportFragment
{
    public BeldenixHandoutFragment()
    {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.handout_money);
        setMessage(R.string.handout_details);
    }

    /**
     * Inherited button handlers pass "Call", "Chat" or "Email" here, so handout choices are
     * reported under SupportOffer instead of Support.
     */
    @Override
    protected void reportEvent(String label)
    {
        ReporterHelper.event(ReporterHelper.Category.Application, ReporterHelper.Action.SupportOffer, label);
    }
}
