/*
 * Immutable event carrying the BeldenixFragment being destroyed, for listeners tracking fragments.
 */
package com.beldenix.events;

import com.beldenix.fragments.base.BeldenixFragment;

public class OnFragmentDestroy {

    private final BeldenixFragment fragment;


    public OnFragmentDestroy(BeldenixFragment fragment) {
        this.fragment = fragment;
    }

    public BeldenixFragment getFragment() {
        return fragment;
    }

}
