/*
 * Hosts a SettingsFragment in the R.id.content container of a toolbar screen titled with the
 * settings string.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.beldenix.classic.R;
import com.beldenix.fragments.base.BeldenixToolbarFragment;

public class BeldenixSettingsFragment extends BeldenixToolbarFragment {
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The replace is skipped when a SettingsFragment is already in the container, for example
        // one the child fragment manager restored after recreation, so no second copy is added.
        if (!(getChildFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment)) {
            getChildFragmentManager().beginTransaction().replace(R.id.content,new SettingsFragment()).commit();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings);
    }
}
