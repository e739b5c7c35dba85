/*
 * Event pairing a datadroid Request with a permission name. The constructor sets both fields, and
 * getters read them back.
 */
package com.beldenix.events;

import com.foxykeep.datadroid.requestmanager.Request;

public class OnPermisionRequestEvent {

    Request request;
    String  permission;

    public OnPermisionRequestEvent(Request request,
                                   String permission) {
        this.request = request;
        this.permission = permission;
    }

    public Request getRequest() {
        return request;
    }


    public String getPermission() {
        return permission;
    }

}
