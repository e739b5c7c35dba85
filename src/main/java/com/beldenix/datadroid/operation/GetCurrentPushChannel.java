/*
 * Fetches the current Pusher channel id from the remote method for the Pusher provider and stores
 * it with setPusherChannelId. execute returns null, so the stored channel id is the operation's
 * only result.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

/**
 * Method gets current Pusher Channel id from telecomax
 */
public class GetCurrentPushChannel extends BeldenixOperation {

    public static final String TELECOMAX_METHOD = "getCurrentPushChannel";
    public static int OPCODE;

    static class ChannelResponse extends GenericService2Response {
        String channel;
    }

    @Override
    public Bundle execute(Context ctx, Request request) throws ConnectionException, DataException, CustomRequestException {

        ChannelResponse res = requestBeldenixCABAPI(ctx, ChannelResponse.class, TELECOMAX_METHOD, PusherConnection.PUSH_PROVIDER_PUSHER);
        // A null response leaves the stored channel unchanged. A response whose channel field is
        // null still passes that null to setPusherChannelId.
        if (res != null) {
            setPusherChannelId(ctx, res.channel);
        }
        return null;
    }
}
