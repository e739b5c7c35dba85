/*
 * Event pairing the Uri of an SMS with a GetPendingMessage.Message. Both fields are
 * package-visible and set by the constructor.
 */
package com.beldenix.events;

import android.net.Uri;

import com.beldenix.datadroid.operation.GetPendingMessage;

public class OnNewInternalMessage {

    Uri sms;
    GetPendingMessage.Message message;

    public OnNewInternalMessage(Uri sms,
                                GetPendingMessage.Message message) {
        this.sms = sms;
        this.message = message;
    }

    public Uri getSms() {
        return sms;
    }

    public GetPendingMessage.Message getMessage() {
        return message;
    }

}
