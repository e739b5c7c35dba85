/*
 * Serializable event holding a call-log row as the same ContentValues object passed to the
 * constructor.
 */
package com.beldenix.events;

import android.content.ContentValues;

import java.io.Serializable;

public class OnCallEnd implements Serializable {

    private ContentValues calllog;

    public OnCallEnd(ContentValues calllog) {
        this.calllog = calllog;
    }

    public ContentValues getCalllog() {
        return calllog;
    }

}
