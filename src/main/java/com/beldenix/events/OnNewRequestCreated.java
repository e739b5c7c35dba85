/*
 * Immutable event carrying a newly created datadroid Request for listeners.
 */
package com.beldenix.events;

import com.foxykeep.datadroid.requestmanager.Request;

public class OnNewRequestCreated {

    private final Request request;

    public OnNewRequestCreated(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
