/*
 * Event carrying the dialer number that changed, read back by getNumber. The constructor used
 * decides whether creating the event also persists the number.
 */
package com.beldenix.events;

import android.content.Context;

import com.beldenix.datadroid.operation.BeldenixOperation;

public class OnDialNumberChanged {

    private String number;

    public OnDialNumberChanged(String number) {
        this.number = number;
    }

    /**
     * Unlike the one-argument form, this also stores the number through
     * BeldenixOperation.setDialerNumber.
     */
    public OnDialNumberChanged(Context context, String number) {
        this.number = number;
        BeldenixOperation.setDialerNumber(context, number);
    }

    public String getNumber() {
        return number;
    }

}
