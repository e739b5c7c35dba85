/*
 * Per-fragment context that wraps the activity, themed by the fragment's ViewTheme. As a
 * RoboContext it gives RoboGuice its own scoped-object map for each fragment.
 */
package com.beldenix.fragments.base;

import android.app.Activity;
import android.content.ContextWrapper;

import androidx.fragment.app.Fragment;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.util.RoboContext;

public class FrameContext extends ContextWrapper implements RoboContext {

    // ======================================================================
    // Instance variables
    // ======================================================================

    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    Fragment fragment;

    // ======================================================================
    // Constructors
    // ======================================================================

    public FrameContext(Fragment fragment) {
        // The fragment must already be attached, since getActivity() supplies the base context.
        // BeldenixFragment builds this in onCreate.
        super(BeldenixFragment.getThemedContext(fragment, fragment.getActivity()));
        this.fragment = fragment;
    }

    // ======================================================================
    // Interface Implementation
    // ======================================================================

    public Map<Key<?>, Object> getScopedObjectMap() {
        // RoboGuice stores context-scoped instances in this map, which lives as long as this
        // FrameContext.
        return scopedObjects;
    }

    public Activity getActivity() {
        // Delegates on each call, so it returns null once the fragment is detached.
        return fragment.getActivity();
    }

    public Fragment getFragment() {
        return fragment;
    }
}
