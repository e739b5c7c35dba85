/*
 * Immutable event reporting whether something is now visible to the user.
 */
package com.beldenix.events;

public class OnVisibilityChanged {

    private final boolean isVisibleToUser;

    public OnVisibilityChanged(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
    }

    public boolean isVisibleToUser() {
        return isVisibleToUser;
    }

}
