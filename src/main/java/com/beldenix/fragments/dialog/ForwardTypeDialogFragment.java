/*
 * Lists forward types as tappable rows, each with an icon and label, and marks the row equal to
 * the current value. Tapping a row sends that type to the target as a POSITIVE result and
 * dismisses the dialog. Callers set the value with setCurrentValue and the list with
 * setAvailableTypes, then call show, which copies both into the arguments. onCreate reads them
 * back, and a saved current value takes priority, so the dialog survives being recreated.
 */
package com.beldenix.fragments.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.GetSimpleVoiceRulesForDid;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;

import java.util.ArrayList;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.dialog_empty_content_block)
public class ForwardTypeDialogFragment extends BeldenixDialogFragment
{

    /**
     * Keys shared by the arguments and the saved instance state.
     */
    private static String CURRENT_VALUE = "CURRENT_VALUE";
    private static String ITEMS = "ITEMS";
    @InjectView(R.id.content)
    LinearLayout content;

    GetSimpleVoiceRulesForDid.ForwardType currentValue = GetSimpleVoiceRulesForDid.ForwardType.OFF;
    ArrayList<GetSimpleVoiceRulesForDid.ForwardType> items = new ArrayList();

    /**
     * Default choices, used unless setAvailableTypes replaces them before show.
     */
    public ForwardTypeDialogFragment()
    {
        items.clear();
        items.add(GetSimpleVoiceRulesForDid.ForwardType.BELDENIX);
        items.add(GetSimpleVoiceRulesForDid.ForwardType.PHONE);
        items.add(GetSimpleVoiceRulesForDid.ForwardType.SIP);
        items.add(GetSimpleVoiceRulesForDid.ForwardType.EMAIL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If show never stored a value this yields null, which onViewCreated treats as no row
        // marked.
        currentValue = (GetSimpleVoiceRulesForDid.ForwardType) getArgs().getSerializable(CURRENT_VALUE);
        if (savedInstanceState != null)
        {
            currentValue = (GetSimpleVoiceRulesForDid.ForwardType) savedInstanceState.getSerializable(CURRENT_VALUE);
        }
        // Replaces the list with the one stored by show, so a recreated fragment keeps the types
        // the caller chose.
        items = (ArrayList<GetSimpleVoiceRulesForDid.ForwardType>) getArgs().getSerializable(ITEMS);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(CURRENT_VALUE, getCurrentValue());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        LayoutInflater li = getLayoutInflater(savedInstanceState);
        for (final GetSimpleVoiceRulesForDid.ForwardType type : items)
        {
            View item = li.inflate(R.layout.item_forward_type, content, false);
            ImageView icon = item.findViewById(R.id.type_icon);
            icon.setImageResource(type.getIconRes());
            TextView label = item.findViewById(R.id.type_label);
            label.setText(getString(type.getLabelRes()));
            // INVISIBLE rather than GONE keeps the marker's space on unmarked rows, so all rows
            // line up.
            item.findViewById(R.id.selected).setVisibility(currentValue != null && currentValue.equals(type) ? View.VISIBLE : View.INVISIBLE);
            content.addView(item);

            item.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each listener captures its own row's type through the final loop variable.
                    sendTargetedResult(DialogResult.POSITIVE, type);
                    ForwardTypeDialogFragment.this.dismiss();
                }
            });
        }

        // Sizes the window to its rows and centres it.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public GetSimpleVoiceRulesForDid.ForwardType getCurrentValue()
    {
        return currentValue;
    }

    public ForwardTypeDialogFragment setCurrentValue(GetSimpleVoiceRulesForDid.ForwardType currentValue)
    {
        this.currentValue = currentValue;
        return this;
    }

    @Override
    public void show(Context targetContext)
    {
        // Called before super.show so the arguments hold the final values when the fragment is
        // created.
        getArgs().putSerializable(CURRENT_VALUE, currentValue);
        getArgs().putSerializable(ITEMS, items);
        super.show(targetContext);
    }

    /**
     * Copies the given types in order, dropping repeats: (PHONE, SIP, PHONE) gives [PHONE, SIP].
     * Null or no arguments leave the list empty.
     */
    public ForwardTypeDialogFragment setAvailableTypes(GetSimpleVoiceRulesForDid.ForwardType... items)
    {
        this.items.clear();
        if (items != null)
        {
            for (GetSimpleVoiceRulesForDid.ForwardType item : items)
            {
                if (!this.items.contains(item))
                {
                    this.items.add(item);
                }
            }
        }
        return this;
    }
}
