/*
 * Immutable event carrying a list of datadroid Requests. The list is the caller's own object, so
 * later changes to it show through.
 */
package com.beldenix.events;

import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;

public class OnRequestPendingErrors {

    private final ArrayList<Request> pendingRequestList;

    public OnRequestPendingErrors(ArrayList<Request> pendingRequestList) {
        this.pendingRequestList = pendingRequestList;
    }

    public ArrayList<Request> getPendingRequestList() {
        return pendingRequestList;
    }
}
