/*
 * Event reporting a result aimed at a fragment, identified by its instance and request code.
 * Handlers match it with is, can mark it canceled, and can attach user data.
 */
package com.beldenix.events;

import androidx.fragment.app.Fragment;

public class OnTargetedFragmentResult {

    private final Fragment fragment;
    private final Integer  requestCode;
    /**
     * Starts false. Only cancel sets it, and nothing here resets it.
     */
    private       boolean  canceled;
    private       Object userData;

    public OnTargetedFragmentResult(Fragment fragment, Integer requestCode) {
        this.fragment    = fragment;
        this.requestCode = requestCode;
        this.canceled    = false;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean is(Class comparison) {
        // Matches the exact runtime class only. A subclass does not match, and a null fragment
        // never matches.
        return fragment != null && fragment.getClass().equals(comparison);
    }

    public boolean is(Integer comparison) {
        // A null comparison never matches.
        return comparison != null && comparison.equals(requestCode);
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

}
