package com.beldenix.fragments;

import com.beldenix.classic.R;
import com.beldenix.fragments.base.BeldenixFragment;

import roboguice.inject.ContentView;

/**
 * Only binds a layout; all behavior comes from BeldenixFragment.
 */
@ContentView(R.layout.activity_contact_details)
public class AccountFragment extends BeldenixFragment {

}
