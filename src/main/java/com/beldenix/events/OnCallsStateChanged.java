/*
 * Event recording a call's origin type and, optionally, a numeric state and a number.
 */
package com.beldenix.events;

import com.beldenix.datadroid.operation.PrepareCall;

public class OnCallsStateChanged {

    private PrepareCall.CallType origin;
    private String               number = null;
    /**
     * The one-argument constructor leaves state at 0 and number at null.
     */
    private int                  state  = 0;

    public OnCallsStateChanged(PrepareCall.CallType origin) {
        this.origin = origin;
    }

    public OnCallsStateChanged(PrepareCall.CallType origin, int state, String number) {
        this.origin = origin;
        this.state = state;
        this.number = number;
    }

}
