/*
 * Scrolling-view behavior that CoordinatorLayout builds from layout attributes. It injects the
 * main activity through RoboGuice and hides the soft keyboard whenever a nested scroll moves
 * vertically.
 */
package com.beldenix.fragments.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.beldenix.activity.MainActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class CoordinatorBehavior extends AppBarLayout.ScrollingViewBehavior {

    @Inject
    MainActivity	mainActivity;

    public CoordinatorBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
        // Accepting every nested scroll, whatever its axis, makes onNestedPreScroll run for each
        // of them.
        return true;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        // Only vertical movement hides the keyboard; a purely horizontal scroll has dy 0.
        if( dy!=0 ) mainActivity.hideKeyboard();
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }
}
