/*
 * Wraps any event object so that it is fired through a roboguice EventManager as a
 * SystemWideEvent, with the original available from getEvent.
 */
package com.beldenix.events;

import java.io.Serializable;

import roboguice.event.EventManager;

public class SystemWideEvent implements Serializable {

    private final Object event;

    private SystemWideEvent(Object event) {
        this.event = event;
    }


    public static void fire(EventManager eventManager, Object event) {
        eventManager.fire(SystemWideEvent.upgrade(event));
    }

    public static Serializable upgrade(Object event) {
        // An event that is already a SystemWideEvent is returned as is, so repeated upgrades never
        // nest wrappers.
        return event instanceof SystemWideEvent ? (Serializable) event : new SystemWideEvent(event);
    }

    public Object getEvent() {
        return event;
    }
}
