/*
 * Tracks the account's demo period through getCurrentStateUser: the cached response yields the
 * demo end date, and a demo is active while that date is not in the past. execute compares the
 * previously cached state with the fresh one and, when a demo has just become active, grants the
 * initial bonus and fires OnDidsUpdateEvent.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.logging.L;

import java.text.ParseException;
import java.util.Date;

public class GetDemoState extends BeldenixOperation {

    public static final String URL_TELECOMAX_METHOD = "getCurrentStateUser";
    public static int OPCODE;

    /**
     * Falls back to the epoch, Date(0), when nothing is cached, which reads as an already ended
     * demo.
     */
    public static Date cached(Context context){
        Response cashed = getCachedResponse(context, Response.class);
        Date res = new Date(0);
        if(cashed != null){
            res = cashed.getDemoEndDate();
        }
        return res;
    }

    public static boolean isKnown(Context context){
        return hasCachedResponse(context, Response.class);
    }

    @Override
    public Bundle execute(Context mService, Request request) throws ConnectionException, DataException, CustomRequestException {
        L.d("%s start", URL_TELECOMAX_METHOD);
        // Read before the request replaces the cache, so it holds the previous state.
        Response cashed = getCachedResponse(mService, Response.class);
        Response response = requestAndCacheBeldenixCABAPI(mService, Response.class, URL_TELECOMAX_METHOD);
        // Acts only on a transition into an active demo: no cache or an expired demo before, and
        // an active one now.
        if((cashed == null || !cashed.isDemoActive()) && response.isDemoActive()){
            GetUserData.setInitialBonus(mService);
            fireGlobalEvent(new OnDidsUpdateEvent());
        }
        L.d("%s result", URL_TELECOMAX_METHOD);
        return null;
    }

    public class Response extends GenericService2Response{
        DemoState states;
        public Date getDemoEndDate(){
            Date res = new Date(0);
            if(states != null && states.demo != null){
                try {
                    // states.demo is parsed with the shared beldenixDateFormat; a parse failure is
                    // logged and the epoch is kept.
                    res = beldenixDateFormat.parse(states.demo);
                } catch (ParseException e) {
                    L.e(e);
                }
            }
            return res;
        }

        public boolean isDemoActive(){
            // Inclusive comparison against wall-clock time; the epoch fallback is always in the
            // past, so a missing or unparsable date reads as inactive.
            return getDemoEndDate().getTime() >= System.currentTimeMillis();
        }
    }

    public class DemoState{
        String demo;
    }

}
