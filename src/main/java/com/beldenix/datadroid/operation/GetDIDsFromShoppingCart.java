/*
 * Fetches the DIDs in the user's shopping cart through getDidsFromShoppingCart and caches the
 * parsed response; cart reads that cache for GetDIDs.all and other callers. The response body is
 * wrapped before parsing so that its top-level value lands in a dids map, and success is judged by
 * that map being present. CartDID takes its number and rates from the nested did_info.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.logging.L;

import java.util.ArrayList;
import java.util.HashMap;

public class GetDIDsFromShoppingCart extends BeldenixOperation {

    public static int OPCODE;
    public static final String URL_TELECOMAX_METHOD = "getDidsFromShoppingCart";

    /**
     * Returns the cached cart DIDs unsorted, or an empty list when no response is cached.
     */
    public static ArrayList<CartDID> cart(Context cntx){
        ArrayList<CartDID> list = new ArrayList<CartDID>();
        FromShoppingCartResponse list_response = getCachedResponse(cntx, FromShoppingCartResponse.class);
        if(list_response != null){
            list.addAll(list_response.dids.values());
        }
        return list;
    }

    @Override
    public Bundle execute(Context mService, Request request) throws ConnectionException, DataException, CustomRequestException {
        L.d("%s start", URL_TELECOMAX_METHOD);
        requestAndCacheBeldenixCABAPI(mService, FromShoppingCartResponse.class, URL_TELECOMAX_METHOD);
        L.d("%s result", URL_TELECOMAX_METHOD);
        return null;
    }

    public class FromShoppingCartResponse extends GenericService2Response{
        HashMap<String, CartDID> dids;

        @Override
        protected String prepareParseBody(String result) {
            // Wraps the raw body so that it parses into the dids field; a body {"7":{...}} becomes
            // {"dids":{"7":{...}}}.
            return String.format("{\"dids\":%s}", result);
        }

        @Override
        protected boolean isSuccessResponse() {
            // A body that parsed without a dids value counts as a failed response.
            return dids != null;
        }
    }

    public static class CartDID extends DID{
        public String did_id;
        public float sum;
        public GetDIDAvaibleList.BuyDid did_info;

        @Override
        public String getId() {
            return did_id;
        }

        @Override
        public String getSetupRate() {
            // Each rate and number getter returns null when did_info is missing, instead of
            // falling back to the DID's own values.
            return did_info == null ? null : did_info.getSetupRate();
        }

        @Override
        public String getFixRate() {
            return did_info == null ? null : did_info.getFixRate();
        }

        @Override
        public String getDid() {
            return did_info == null ? null : did_info.getDid();
        }

        @Override
        public String getNumber() {
            return did_info == null ? null : did_info.getNumber();
        }

        public GetDIDAvaibleList.BuyDid getDidInfo(){
            return did_info;
        }

        @Override
        public boolean canContinueToBuy() {
            return true;
        }
    }



}
