package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.events.OnBalanceUpdateEvent;

import java.util.concurrent.TimeUnit;

/**
 * Refreshes what the main screen shows: user data with the balance, numbers, caller ids, demo
 * state and the SIP account. It runs on each resume of the main screen but does the work at most
 * once per REFRESH_PERIOD; Login resets the checkpoint, so the first run after a login refreshes.
 */
public class UpdateInfoV3 extends BeldenixOperation {

    public static int OPCODE;

    private static final long REFRESH_PERIOD = TimeUnit.MINUTES.toMillis(5);

    class UpdateV3Checkpoint extends TimeoutCheckpointInfo {
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        if (!isTimeoutCheckpointElapsed(context, UpdateV3Checkpoint.class, REFRESH_PERIOD)) {
            return null;
        }
        executeEnclosed(context, BeldenixRequestFactory.getUserData());
        executeEnclosed(context, BeldenixRequestFactory.getDIDs());
        executeEnclosed(context, BeldenixRequestFactory.getListDroidCallerId());
        executeEnclosed(context, BeldenixRequestFactory.getDemoState());
        executeEnclosed(context, BeldenixRequestFactory.getSipInfo());
        // GetBalance announces a new balance only when it is pushed.
        fireGlobalEvent(new OnBalanceUpdateEvent(GetBalance.cachedBalance(context).getRoundedFullBalance()));
        updateTimeoutCheckpoint(context, UpdateV3Checkpoint.class);
        return null;
    }
}
