/*
 * Support dialog with three routes: the positive button calls support through MainActivity, the
 * negative button opens the chat screen and the neutral button starts an email to the support
 * address. The call label is set only when the SIP connection is reported valid. Every choice is
 * reported to analytics with a label through reportEvent, which subclasses override to change the
 * reported action.
 */
package com.beldenix.fragments.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.ChatFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.service.WorkerService;
import com.google.inject.Inject;

public class BeldenixSupportFragment extends BeldenixAlertDialogFragment
{
    @Inject
    MainActivity mainActivity;

    public BeldenixSupportFragment()
    {
    }

    /**
     * Builds a mailto intent to the support address and lets the user pick a mail app; if starting
     * the chooser throws, its message is shown in a long toast.
     */
    public static void writeEmail(Context context)
    {
        Intent i = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.beldenix_support_email)));

        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.beldenixSupport));
        i.putExtra(Intent.EXTRA_EMAIL, context.getString(R.string.beldenix_support_email));
        i.putExtra(Intent.EXTRA_TEXT, "");
        try
        {
            context.startActivity(Intent.createChooser(i, context.getString(R.string.writeToSupport)));
        }
        catch (Exception localException)
        {
            Toast.makeText(context, localException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPositiveResult()
    {
        super.onPositiveResult();
        mainActivity.callSupport();
        reportEvent("Call");
    }

    @Override
    protected void onNegativeResult()
    {
        super.onNegativeResult();
        mainActivity.showFragment(ChatFragment.class);
        reportEvent("Chat");
    }

    @Override
    protected void onNeutralResult()
    {
        super.onNeutralResult();
        writeEmail(getContext());
        reportEvent("Email");
    }

    /**
     * Label is "Call", "Chat" or "Email", matching the button handlers above.
     */
    protected void reportEvent(String label)
    {
        ReporterHelper.event(ReporterHelper.Category.Application, ReporterHelper.Action.Support, label);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Without a valid SIP connection the positive text is not set here.
        if (WorkerService.connectionValidity.isSipValid)
        {
            setPositiveText(R.string.call);
        }
        setCancelable(true);
        setTitle(R.string.beldenixSupport);
        setMessage(R.string.send_request_or_call);
        setNeutralText(R.string.email);
        setNegativeText(R.string.chat);
        // Restyles the chat button green, after the base view exists and the texts are set.
        negativeButton.setBackgroundResource(R.drawable.bt_green_selector);
        negativeButton.setTextAppearance(getContext(), R.style.BeldenixWidget_Button_Green);
    }
}
