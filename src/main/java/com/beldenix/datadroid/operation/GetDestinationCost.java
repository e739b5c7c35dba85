/*
 * Looks up the USD cost of calling a phone or skype destination, keeping results in a static
 * in-memory cache keyed by destination type, destination and caller-ID flag. A cache entry is
 * reused for five minutes of elapsedRealtime. On a miss the operation optionally waits, readies
 * the account, queries getDestinationCost and, if a caller-ID query finds nothing, repeats it
 * without caller ID. After each call, once the cache holds more than twenty entries, one entry is
 * evicted.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class GetDestinationCost extends  BeldenixOperation{
    public static int OPCODE;
    protected static final String URL_TELECOMAX_METHOD = "getDestinationCost";

    public static final String RESULT_COST_USD = "costUSD";
    public static final String RESULT_IS_FOUND = "isFound";
    public static final String RESULT_DESTINATION_NAME = "RESULT_DESTINATION_NAME";
    public static final String RESULT_CALERID_USED = "usedCallerId";
    public static final String DESTINATION_TYPE = "destinationType";
    public static final String DESTINATION = "destination";
    public static final String WITH_CALLERID = "withCallerId";
    public static final String DELAY = "delay";

    /**
     * Shared by every execution in the process; each value holds the cost, flags and an expiry
     * time.
     */
    final static HashMap<String, CashedCost> cache = new HashMap<String, CashedCost>();

    @Override
    public Bundle execute(Context mService, Request request) throws ConnectionException, DataException, CustomRequestException, InterruptedException {
        L.d("%s start", URL_TELECOMAX_METHOD);
        Bundle result = new Bundle();
        // Preset so that a null response still yields a bundle with isFound false and no cost.
        result.putBoolean(RESULT_IS_FOUND, false);
        int delay = request.getInt(DELAY);
        String destinationType = request.getString(DESTINATION_TYPE);
        String destination = request.getString(DESTINATION);
        Boolean withCallerId = request.getBoolean(WITH_CALLERID);
        if(withCallerId == null) withCallerId = false;

        // Without an explicit type the destination is treated as skype, unless it validates as a
        // phone number; it then becomes + followed by its form from Validator.numbersOnly.
        if(destinationType == null){
            destinationType = "skype";
            if(destination != null && Validator.phoneValid(destination)){
              destinationType = "phone";
              destination = "+"+Validator.numbersOnly(destination);
            }
        }

        // Built before any retry, e.g. "phone:+15550100:true", so a cost found only without caller
        // ID is still stored under the true key, with callerIdUsed false.
        final String cache_id = destinationType+":"+destination+":"+withCallerId;
        CashedCost ccost = cache.get(cache_id);
        // Entries expire once elapsedRealtime reaches validuntil and are then fetched again.
        if(ccost != null && SystemClock.elapsedRealtime() >= ccost.validuntil){
            ccost = null;
        }

        if(ccost == null){
            // The delay applies only on a cache miss.
            if(delay>0) Thread.sleep(delay);
            ccost = new CashedCost();
            ccost.callerIdUsed = true;
            executeEnclosed(mService, BeldenixRequestFactory.readyAccount());
            // Runs at most twice: after the caller-ID retry withCallerId is false, so the continue
            // branch cannot be taken again.
            do{
                Response response = requestBeldenixCABAPI(mService, Response.class, URL_TELECOMAX_METHOD, destinationType, destination, withCallerId?"yes":"no");
                // A null response ends the lookup without caching anything.
                if(response == null){
                    break;
                }
                ccost.validuntil = SystemClock.elapsedRealtime()+ TimeUnit.MINUTES.toMillis(5);
                if(withCallerId && !response.found){
                    //Caller id didn't work, try without it
                    ccost.callerIdUsed = false;
                    withCallerId = false;
                    continue;
                }
                ccost.cost = response.cost_usd;
                ccost.found = response.found;
                ccost.name = response.name;
                cache.put(cache_id, ccost);
                result.putFloat(RESULT_COST_USD, response.cost_usd);
                result.putBoolean(RESULT_IS_FOUND, response.found);
                result.putString(RESULT_DESTINATION_NAME, response.name);
                result.putBoolean(RESULT_CALERID_USED, ccost.callerIdUsed);
                break;
            }while (true);

        }else{
            result.putFloat(RESULT_COST_USD, ccost.cost);
            result.putBoolean(RESULT_IS_FOUND, ccost.found);
            result.putBoolean(RESULT_CALERID_USED, ccost.callerIdUsed);
            result.putString(RESULT_DESTINATION_NAME, ccost.name);
        }

        // Removes the one entry with the smallest validuntil; since a call adds at most one entry,
        // the map is back to twenty entries after each call once it fills. Removal through
        // values() matches by equals, which CashedCost leaves as identity.
        if(cache.size()>20){
            //Remove old cache data
            CashedCost oldest = null;
            for(CashedCost lccost: cache.values()){
              if(oldest == null) oldest = lccost;
              if(lccost.validuntil < oldest.validuntil) oldest = lccost;
            }
            cache.values().remove(oldest);
        }


        L.d("%s result", URL_TELECOMAX_METHOD);
        return result;
    }

    class Response extends GenericService2Response {
        float cost_usd;
        float cost;
        String cost_currency;
        boolean found;
        String name;
        String destination;
        String incoming_destination;
        String user_id;

        @Override
        protected void checkErrors(Context mService) throws CustomRequestException, DataException, ConnectionException {
            // A user_id of "0" is reported as BeldenixAuthException before the base checks run.
            if("0".equals(user_id)){
                throw new BeldenixAuthException();
            }
            super.checkErrors(mService);
        }
    }

    /**
     * Cache value; validuntil is an elapsedRealtime time in milliseconds, so changes to the wall
     * clock do not affect expiry.
     */
    protected class CashedCost{
        Float cost;
        Boolean found;
        Boolean callerIdUsed;
        String name;
        Long validuntil;
    }

}
