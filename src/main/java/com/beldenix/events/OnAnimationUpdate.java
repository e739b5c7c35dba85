/*
 * Event wrapping the view whose animation updated, returned unchanged by getView.
 */
package com.beldenix.events;

import android.view.View;

public class OnAnimationUpdate {

    View view;

    public OnAnimationUpdate(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

}
