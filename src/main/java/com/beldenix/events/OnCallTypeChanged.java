/*
 * Event carrying a PrepareCall.CallType, stored as given and returned by getCalltype for
 * listeners.
 */
package com.beldenix.events;

import com.beldenix.datadroid.operation.PrepareCall;

public class OnCallTypeChanged {

    private PrepareCall.CallType calltype;

    public OnCallTypeChanged(PrepareCall.CallType calltype) {
        this.calltype = calltype;
    }

    public PrepareCall.CallType getCalltype() {
        return calltype;
    }

}
