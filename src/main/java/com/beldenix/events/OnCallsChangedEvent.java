/*
 * Event telling listeners, through hasCalls(), whether any calls are present.
 */
package com.beldenix.events;

public class OnCallsChangedEvent {

    private boolean hasCalls;

    public OnCallsChangedEvent(boolean hasCalls) {
        this.hasCalls = hasCalls;
    }

    public boolean hasCalls() {
        return hasCalls;
    }

}
