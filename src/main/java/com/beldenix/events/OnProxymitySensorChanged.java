/*
 * Event reporting, through isActive(), whether the proximity sensor is active.
 */
package com.beldenix.events;

public class OnProxymitySensorChanged {

    private boolean active;

    public OnProxymitySensorChanged(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

}
