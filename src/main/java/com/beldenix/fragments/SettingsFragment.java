package com.beldenix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.fragments.base.FrameContext;
import com.google.inject.Inject;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

/**
 * Settings screen built from R.xml.preferences. It injects its members by hand because it does not
 * extend BeldenixFragment.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Nothing in this class assigns toolbar, so the navigation setup in onViewCreated only runs if
     * it has been given a value.
     */
    Toolbar toolbar;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    private String preferenceKey(int id) {
        return getString(id);
    }

    /**
     * Each call removes the debug category unless hidden debug mode is active. Once it is removed,
     * findPreference returns null, so later calls leave the screen unchanged.
     */
    @Override
    public PreferenceScreen getPreferenceScreen() {
        PreferenceScreen result = super.getPreferenceScreen();
        if (result != null && !BeldenixOperation.getHiddenDebugModeActive(getContext())) {
            Preference preference = result.findPreference(preferenceKey(R.string.preference_debug_category));
            if (preference != null) result.removePreference(preference);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Members are injected before super.onCreate because PreferenceFragmentCompat builds its
        // preferences through onCreatePreferences during that call. Views are injected later, in
        // onViewCreated, once they exist.
        injector = RoboGuice.getInjector(new FrameContext(this));
        injector.injectMembersWithoutViews(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return super.onCreateAdapter(preferenceScreen);
    }

    private RoboInjector injector;

    @Inject
    Context context;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        injector.injectViewMembers(this);

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.arrow_left);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The injector is destroyed for the injected context, and both fields are then cleared so
        // nothing is kept after destruction.
        super.onDestroy();

        RoboGuice.destroyInjector(context);
        injector = null;
        context = null;
    }
}
