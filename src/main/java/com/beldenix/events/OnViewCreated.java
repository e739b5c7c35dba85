/*
 * Immutable event carrying the Fragment whose view was created.
 */
package com.beldenix.events;

import androidx.fragment.app.Fragment;

public class OnViewCreated {

    private final Fragment fragment;

    public OnViewCreated(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

}
