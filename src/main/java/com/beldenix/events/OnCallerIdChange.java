/*
 * Immutable event carrying a GetAvailableCallerIdsList.CallerID, exposed through getDid and set
 * once in the constructor.
 */
package com.beldenix.events;

import com.beldenix.datadroid.operation.GetAvailableCallerIdsList;

public class OnCallerIdChange {

    private final GetAvailableCallerIdsList.CallerID did;

    public OnCallerIdChange(GetAvailableCallerIdsList.CallerID did) {
        this.did = did;
    }

    public GetAvailableCallerIdsList.CallerID getDid() {
        return did;
    }

}
