/*
 * Fetches, or receives by push, the forwarding rules for one DID and stores them as a JSON
 * preference under the key ForwardRules.<id>, the same key that ActiveDID.getForwardRules reads
 * back. Rules holds the stored flags and creates its VoiceRules on first access. VoiceRules
 * accessors convert between the stored strings and the values a screen edits: yes/no flags become
 * booleans, placeholder numbers become empty strings, and non-numeric forward targets carry the
 * literal prefix 213231231 in storage.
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

public class GetForwRules extends BeldenixOperation {

    public static int OPCODE;
    public static final String DID_ID = "didID";
    public static final String URL_TELECOMAX_METHOD = "getForwRules";
    private static final String RULE_KEY_FORMAT = "ForwardRules.%s";

    /**
     * Uses the DID's getId, so id 42 gives the key ForwardRules.42.
     */
    public static String getForwardingRulesKey(DID did){
        return getForwardingRulesKey(did.getId());
    }

    protected static String getForwardingRulesKey(String did){
        return String.format(RULE_KEY_FORMAT, did);
    }

    @Override
    protected void onPushData(Context mService, String data) {
        Response response = jsonMarshaller().fromJson(data, Response.class);
        // Push data is parsed as a full Response and keyed by the rules' own id.
        setJsonPreference(mService, getForwardingRulesKey(response.forward_rules.id), response.forward_rules);
    }

    @Override
    public Bundle execute(Context mService, Request request) throws ConnectionException, DataException, CustomRequestException {
        L.d("%s start", URL_TELECOMAX_METHOD);
        // The storage key comes from the returned rules' id, not from the requested DID_ID, so a
        // DID's lookup finds these rules only when the two ids match.
        Response response = requestBeldenixCABAPI(mService, Response.class, URL_TELECOMAX_METHOD, request.getString(DID_ID), "yes");
        setJsonPreference(mService, getForwardingRulesKey(response.forward_rules.id), response.forward_rules);
        L.d("%s result", URL_TELECOMAX_METHOD);
        return null;
    }

    class Response extends GenericService2Response{
        Rules forward_rules;
    }

    public class Rules{
        String did;
        String id;
        String voice_on;
        VoiceRules voice_forward;
        String sms_on;

        public String getId(){
            return id;
        }

        public boolean isVoiceActive(){
            return BeldenixOperation.asBoolFlag(voice_on);
        }

        public VoiceRules getVoiceRules() {
            // Created on first access so that callers such as ActiveDID.getForwardRules can use
            // the voice rules without a null check; the new object has all its fields null.
            if(voice_forward == null){
                voice_forward = new VoiceRules();
            }
            return voice_forward;
        }
    }

    public class VoiceRules{
        String follow_droid_caller_id;
        String forward_number_1;
        String forward_number_2;
        String forward_time_1;
        String forward_time_2;
        String full_forward_number;
        String full_forwarding;
        String show_real_caller_id;
        String voice_mail;

        private boolean emptyNumber(String num){
            // The string no-number and null both count as an unset number.
            return num == null || num.equals("no-number");
        }

        private String safeNumber(String num){
            return emptyNumber(num) ? "":num;
        }

        public String getForward_number_1() {
            // Stored values go through safeNumber and then removePrefix, so a null or no-number
            // field reads as an empty string.
            return removePrefix(safeNumber(forward_number_1));
        }

        public void setForward_number_1(String number) {
            forward_number_1 = addPrefix(number);
        }

        private String removePrefix(String number){
            // Strips the nine-character prefix that addPrefix adds, so 213231231alice reads as
            // alice; an all-digit value such as 15550100 gains a leading +, and anything else,
            // including an empty string, is returned as is.
            if(number == null){
                return "";
            }else if(number.startsWith("213231231")) {
                return number.substring(9);
            }else if(number.matches("^[0-9]+$")){
                return "+"+number;
            }else {
                return number;
            }
        }

        private String addPrefix(String number){
            if(number == null){
                return "";
            }else{
                // A value made only of whitespace, + and digits is kept unchanged, spaces
                // included, and so is an empty string; anything else gets the prefix with its
                // spaces removed, so "sip user" becomes 213231231sipuser, which removePrefix turns
                // back into sipuser.
                if(number.replaceAll("[\\s\\+0-9]", "").length() == 0){
                    return number;
                }
                else{
                    return "213231231"+number.replaceAll(" ", "");
                }
            }
        }

        public String getForward_number_2() {
            return removePrefix(safeNumber(forward_number_2));
        }

        public void setForward_number_2(String forward_number_2) {
            this.forward_number_2 = addPrefix(forward_number_2);
        }

        public String getForward_time_1() {
            // Times pass through safeNumber only, with no prefix handling.
            return safeNumber(forward_time_1);
        }

        public void setForward_time_1(String forward_time_1) {
            this.forward_time_1 = forward_time_1;
        }

        public String getForward_time_2() {
            return safeNumber(forward_time_2);
        }

        public void setForward_time_2(String forward_time_2) {
            this.forward_time_2 = forward_time_2;
        }

        public String getFull_forward_number() {
            return removePrefix(safeNumber(full_forward_number));
        }

        public void setFull_forward_number(String full_forward_number) {
            this.full_forward_number = addPrefix(full_forward_number);
        }

        public boolean isVoice_mail() {
            return BeldenixOperation.asBoolFlag(voice_mail);
        }

        public void setVoice_mail(boolean voice_mail) {
            // Boolean setters store yes or no, the strings that asBoolFlag reads back in the
            // matching getters.
            this.voice_mail = voice_mail ? "yes" : "no";
        }

        public boolean isShowRealCallerId() {
            return BeldenixOperation.asBoolFlag(show_real_caller_id);
        }

        public void setShowRealCallerId(boolean show_real_caller_id) {
            this.show_real_caller_id = show_real_caller_id ? "yes" : "no";
        }

        public boolean isFollow_droid_caller_id() {
            return BeldenixOperation.asBoolFlag(follow_droid_caller_id);
        }

        public void setFollow_droid_caller_id(boolean follow_droid_caller_id) {
            this.follow_droid_caller_id = follow_droid_caller_id ? "yes" : "no";
        }

        public boolean isFull_forwarding() {
            return BeldenixOperation.asBoolFlag(full_forwarding);
        }

        public void setFull_forwarding(boolean full_forwarding) {
            this.full_forwarding = full_forwarding ? "yes" : "no";
        }
    }

}
