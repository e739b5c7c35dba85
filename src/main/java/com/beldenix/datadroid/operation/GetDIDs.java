/*
 * Fetches the account's DIDs through the getDIDs call, caches the parsed Response, and serves
 * sorted views of that cache to callers without going to the network. execute requests and caches
 * the list in one step, then, on success, chains the shopping-cart and caller-ID requests; it
 * fires OnDidsUpdateEvent whether or not the request succeeded. Pushed data goes through
 * onPushData, which compares the cached active DIDs from before and after the base class handles
 * the data. ActiveDID and WaitingDID turn the server's raw string fields into types, wait states
 * and display text.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class GetDIDs extends BeldenixOperation {

    public static final String URL_TELECOMAX_METHOD = "getDIDs";
    public static int OPCODE;

    /**
     * Returns the values of the cached dids map sorted with DID's comparator, or an empty list
     * when nothing is cached; each call builds a new list, so callers may modify it.
     */
    public static ArrayList<ActiveDID> active(Context context){
        Response cashed = getCachedResponse(context, Response.class);
        if(cashed == null){
            return new ArrayList<ActiveDID>();
        }else{
            ArrayList<ActiveDID> list = new ArrayList<ActiveDID>(cashed.dids.values());
            Collections.sort(list, DID.getComparator());
            return list;
        }
    }

    /**
     * Same pattern as active, applied to the cached waiting_dids list.
     */
    public static ArrayList<WaitingDID> waiting(Context context){
        Response cashed = getCachedResponse(context, Response.class);
        if(cashed == null){
            return new ArrayList<WaitingDID>();
        }else{
            ArrayList<WaitingDID> list = new ArrayList<WaitingDID>(cashed.waiting_dids);
            Collections.sort(list, DID.getComparator());
            return list;
        }
    }

    /**
     * Concatenates active, waiting and cart DIDs in that order; only the first two groups are
     * sorted, and the cart part keeps the cart map's iteration order.
     */
    public static ArrayList<DID> all(Context context){
        ArrayList<DID> did = new ArrayList<DID>();
        did.addAll(GetDIDs.active(context));
        did.addAll(GetDIDs.waiting(context));
        did.addAll(GetDIDsFromShoppingCart.cart(context));
        return did;
    }

    @Override
    protected void onPushData(Context mService, String data) {
        // Taken before super.onPushData so that it reflects the cache as it was before the pushed
        // data is handled.
        ArrayList<ActiveDID> oldDids = active(mService);
        super.onPushData(mService, data);

        // Only DIDs that are neither active nor finished private setups, and whose id was absent
        // from the old snapshot, reach notifyDidActivation; the id match is a linear scan, so the
        // check is quadratic in the number of DIDs.
        for(ActiveDID newDid:active(mService)){
            if(newDid.isActive() || newDid.isPrivateDidSetUpComplete()){
                continue;
            }
            boolean exist = false;
            for(ActiveDID oldDid:oldDids){
                if(oldDid.getId().equals(newDid.getId())){
                    exist = true;
                    break;
                }
            }

            if(!exist){
                notifyDidActivation(mService, newDid);
            }
        }
        fireGlobalEvent(new OnDidsUpdateEvent());
    }



    private void notifyDidActivation(Context mService, ActiveDID newDid) {
    }

    @Override
    public Bundle execute(Context mService, Request request) throws ConnectionException, DataException, CustomRequestException {
        L.d("%s start", URL_TELECOMAX_METHOD);
        // The trailing "yes" is passed as a request argument; requesting and caching happen in one
        // call, before the success flag is examined.
        Response response = requestAndCacheBeldenixCABAPI(mService, Response.class, URL_TELECOMAX_METHOD, "yes");
        // Cart and caller-ID requests run only after a successful DID list.
        if(response.isSuccessResponse()){
            executeEnclosed(mService, BeldenixRequestFactory.getDIDsFromShoppingCart());
            executeEnclosed(mService, BeldenixRequestFactory.getAvailableCallerIdsList());
        }
        fireGlobalEvent(new OnDidsUpdateEvent());
        L.d("%s result", URL_TELECOMAX_METHOD);
        return null;
    }

    /**
     * dids is a map whose values become ActiveDID objects; waiting_dids is a list of WaitingDID.
     */
    public class Response extends  GenericService2Response{
        HashMap<String, ActiveDID> dids;
        ArrayList<WaitingDID> waiting_dids;
    }

    public static class ActiveDID extends DID{
        public String provider_id;

        public int month_payd;
        public String type_did;
        public String alias_did;
        public ConnectStatus status_connect;
        public String did_id_is_set;
        public String id;
        private GetForwRules.Rules rules;

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean isActive() {
            // A STANDARD DID counts as active outright; a PRIVATE one counts only once
            // did_id_is_set reads yes.
            return getType() == Type.STANDARD || (getType() == Type.PRIVATE && isPrivateDidSetUpComplete());
        }

        @Override
        public GetForwRules.Rules getForwardRules(Context context) {
            // Reloads the stored rules on every call and keeps them in the rules field that
            // isVoice_on reads, so isVoice_on stays false until this method has returned non-null
            // rules.
            rules = BeldenixOperation.getJsonPreference(context, GetForwRules.getForwardingRulesKey(this), GetForwRules.Rules.class);
            if(rules != null){
                GetForwRules.VoiceRules vr = rules.getVoiceRules();
                // When full forwarding is on but the number is null or blank, the user's phone is
                // filled into the returned object only; the stored preference is not rewritten
                // here.
                if(BeldenixOperation.asBoolFlag(vr.full_forwarding) && (vr.full_forward_number == null || vr.full_forward_number.trim().equals(""))){
                    vr.full_forward_number = GetUserData.userPhone(context);
                }
            }
            return rules;
        }

        public boolean isVoice_on() {
            return rules != null && rules.isVoiceActive();
        }

        public Type getType(){
            // Any type_did other than privatedid, including null, is STANDARD.
            if("privatedid".equals(type_did)){
                return Type.PRIVATE;
            }else{
                return Type.STANDARD;
            }
        }

        public boolean isPrivateDidSetUpComplete(){
            // Case-insensitive, so YES and Yes also count.
            return did_id_is_set != null && "yes".equals(did_id_is_set.toLowerCase());
        }

        @Override
        public String getNumber() {
            // A DID that is not yet active shows the digits-only form of did from
            // Validator.numbersOnly behind an "imsi: " label.
            if(!isActive() && !isPrivateDidSetUpComplete()){
                return "imsi: "+ Validator.numbersOnly(did);
            }else{
                return super.getNumber();
            }
        }

        public String getPrivateDidIP(){
            String res = "-";
            if(status_connect != null){
                res = String.format("%s:%s", status_connect.ipaddr, status_connect.ipport);
                // A joined string shorter than six characters, such as ":" when both parts are
                // empty, is shown as "-".
                if(res.length()<6) res = "-";
            }
            return res;
        }

        public boolean isSms_on() {
            return false;
        }
    }

    public class ConnectStatus{
        public String ping;
        public String ipport;
        public String ipaddr;
        public String status;
    }

    public enum WaitType {
        MANUAL,
        MANUAL_DOCS,
        NEED_DOCS,
        WAIT_PAY,
        SHOPPING_CART,
    }


    public class WaitingDID extends DID{

        public String wait_did_id;
        public String type_wait;

        @Override
        public String getActivationDate(Context context) {
            return context.getString(R.string.pending_activation);
        }

        @Override
        public boolean canContinueToBuy() {
            // Only a WAIT_PAY entry can be resumed; canDelete below uses the same test.
            return getWaitType() == WaitType.WAIT_PAY;
        }

        @Override
        public String getId() {
            return wait_did_id;
        }

        public boolean isWaitingDocs(){
            return getWaitType() == WaitType.NEED_DOCS || getWaitType() == WaitType.MANUAL_DOCS;
        }

        @Override
        public boolean canDelete() {
            return getWaitType() == WaitType.WAIT_PAY;
        }

        public String getDescription(Context context) {
            // MANUAL falls through the switch to this manual_waiting default, and NEED_DOCS and
            // MANUAL_DOCS share one text.
            int desc = R.string.manual_waiting;
            switch (getWaitType()){
                case NEED_DOCS:
                case MANUAL_DOCS: desc = R.string.require_docs_description;break;
                case WAIT_PAY: desc = R.string.need_to_finish_payment;break;
                case SHOPPING_CART: desc = R.string.did_is_in_your_shopping_cart;break;
            }
            return context.getString(desc);
        }

        public WaitType getWaitType(){
            // Matches the exact server strings, including the spelling nead_docs; null or any
            // unlisted value becomes MANUAL.
            if("manual".equals(type_wait)){
                return WaitType.MANUAL;
            }else if("manual_docs".equals(type_wait)){
                return WaitType.MANUAL_DOCS;
            }else if("nead_docs".equals(type_wait)){
                return WaitType.NEED_DOCS;
            }else if("wait_pay".equals(type_wait)){
                return WaitType.WAIT_PAY;
            }
            return WaitType.MANUAL;
        }
    }

}
