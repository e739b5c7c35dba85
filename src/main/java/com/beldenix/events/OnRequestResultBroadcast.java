/*
 * Serializable event pairing a datadroid Request with a result Bundle. Both fields are final, set
 * once in the constructor and read back through getters.
 */
package com.beldenix.events;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;

import java.io.Serializable;

public class OnRequestResultBroadcast implements Serializable {

    private final Bundle  result;
    private final Request request;

    public OnRequestResultBroadcast(Request request, Bundle result) {
        this.request = request;
        this.result = result;
    }

    public Bundle getResult() {
        return result;
    }

    public Request getRequest() {
        return request;
    }

}
