/*
 * Immutable event carrying the BeldenixFragment that was created, for listeners tracking
 * fragments.
 */
package com.beldenix.events;

import com.beldenix.fragments.base.BeldenixFragment;

public class OnFragmentCreate {

    private final BeldenixFragment fragment;

    public OnFragmentCreate(BeldenixFragment fragment) {
        this.fragment = fragment;
    }

    public BeldenixFragment getFragment() {
        return fragment;
    }

}
