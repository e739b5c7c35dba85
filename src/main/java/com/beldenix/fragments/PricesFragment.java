/*
 * Displays the static fragment_prices layout, with no behaviour of its own.
 */
package com.beldenix.fragments;

import com.beldenix.classic.R;
import com.beldenix.fragments.base.BeldenixFragment;

import roboguice.inject.ContentView;

@ContentView(R.layout.fragment_prices)
public class PricesFragment extends BeldenixFragment {
}
