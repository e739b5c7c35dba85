/*
 * Turns a destination number into a started call or, in evaluate mode, into a price and a resolved
 * call type without dialing. execute validates the number, applies a caller-id transformation, and
 * takes the call type from the request or else from the stored preference. With AUTO it walks a
 * fixed priority list and falls back from GPRS to DTMF to CALLBACK when gateways or connections
 * fail. It then fetches destination cost through enclosed requests and, for SIP or GSM, starts the
 * call. The static helpers build dial intents, and everything is reported back in one Bundle keyed
 * by the constants below.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.BeldenixApplication;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.service.WorkerService;
import com.beldenix.util.Validator;
import com.splunk.mint.Mint;

import java.util.List;

/**
 * Selects the call type for a destination number,
 * prepares the number (caller id, callthrough gateways)
 * and starts the call, unless running in evaluate mode
 */
public class PrepareCall extends BeldenixOperation {

    /**
     * Keys read from the incoming request; CALL_TYPE is also used as the preference key and as the
     * result key.
     */
    public static final String CALLER_ID = "callerIdNumber";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String EVALUATE_MODE = "evaluate_mode";

    /**
     * Result flags: BELDENIX_ROUTED is set for every non-GSM type, OPERATOR_ROUTED for every type
     * except SIP.
     */
    public static final String BELDENIX_ROUTED = "beldenix_routed";
    public static final String OPERATOR_ROUTED = "operator_routed";

    public static final String CALL_TYPE = "callType";

    public static int OPCODE;

    /**
     * Constants are persisted with name() and parsed back with valueOf, so renaming one makes
     * stored preferences and request values fall back to the default.
     */
    public static enum CallType {
        SPECIAL,
        SIP,
        CALLBACK,
        DTMF,
        GPRS,           /* GPRS Callthrough */
        GSM,
        AUTO,
        calltype;

        public String getName(Context context) {
            return context.getString(getNameResId());
        }

        /**
         * SPECIAL and calltype have no case of their own and resolve to the "unknown" string.
         */
        private int getNameResId() {
            switch (this) {
                case CALLBACK:
                    return R.string.callback;
                case DTMF:
                    return R.string.callthru_dtmf_;
                case GPRS:
                    return R.string.callthru_gprs_;
                case SIP:
                    return R.string.sip;
                case GSM:
                    return R.string.gsm;
                case AUTO:
                    return R.string.automatically;
                default:
                    return R.string.unknown;
            }
        }
    }

    private static class CallthroughException extends RuntimeException {
        public CallthroughException(String message) {
            super(message);
        }
    }

    /**
     * A missing preference makes valueOf(null) throw NullPointerException and an unrecognised one
     * throws IllegalArgumentException; both are swallowed, so the result is SIP.
     */
    public static CallType getDefaultCallType(Context context) {

        CallType calltype = CallType.SIP;
        try {
            String callTypeString = getStringPreference(context, CALL_TYPE);
            calltype = CallType.valueOf(callTypeString);
        } catch (NullPointerException e) {
        } catch (IllegalArgumentException i) {
        }
        return calltype == null ? CallType.SIP : calltype;
    }


    /**
     * A null type is stored as a null preference value instead of a name.
     */
    public static void setDefaultCallType(Context context, CallType calltype) {
        setStringPreference(context, CALL_TYPE, calltype == null ? null : calltype.name());
    }

    @Override
    public Bundle execute(Context context,
                          Request request) throws ConnectionException, DataException,
            CustomRequestException, InterruptedException {

        L.d("Call start");
        Bundle bundle = new Bundle();
        Boolean beldenixRouted = false;

        // Preference value is only a default; a valid CALL_TYPE in the request replaces it below.
        CallType calltype = PrepareCall.getDefaultCallType(context);

        Boolean evaluate_mode = request.getBoolean(EVALUATE_MODE);
        if (evaluate_mode)
            Thread.sleep(400);

        // check destination number
        String destinationnr = request.getString(PHONE_NUMBER);
        if (!Validator.phoneValid(destinationnr))
            throw new InvalidPhoneNumberException(destinationnr);

        // apply selected callerid-prefix to number
        GetAvailableCallerIdsList.CallerID callerId = GetAvailableCallerIdsList.getCallerId(context);
        DID caller = new DID();
        // An explicit caller id in the request, reduced to digits, overrides the stored selection;
        // findCallerIdForDID may return null, which leaves the number untransformed.
        caller.did = Validator.numbersOnly(request.getString(PrepareCall.CALLER_ID));

        if (!Validator.isEmpty(caller.did)){
            callerId = GetAvailableCallerIdsList.findCallerIdForDID(context, caller);
        }
        // dialnr, possibly caller-id transformed, is what the GPRS and callback requests use,
        // while destinationnr stays raw for cost lookup, SIP and analytics.
        String dialnr = destinationnr;
        if (callerId != null) {
            dialnr = callerId.transformPhoneNumber(destinationnr);
        }

        // which callstring/calltype has the user chosen?
        try {
            // Same swallow pattern as getDefaultCallType: an absent or unknown request value keeps
            // the preference value.
            String callTypeString = request.getString(CALL_TYPE);
            calltype = CallType.valueOf(callTypeString);
        } catch (NullPointerException e) {
        } catch (IllegalArgumentException i) {
        }

        // check meta information for enable of selected Callthrough
        String operatorCountry = getCurrentOperatorCountry(context);
        Boolean autoselect = calltype == CallType.AUTO;
        if (autoselect) {
            // First type reported valid wins, in this order; if none is valid the type becomes SIP
            // and the final validity check then rejects the call.
            for (CallType call: new CallType[]{ CallType.SIP, CallType.GPRS, CallType.DTMF, CallType.CALLBACK, PrepareCall.CallType.GSM}) {
                if (WorkerService.connectionValidity.isValidCallType(call)) {
                    calltype = call;
                    break;
                }
            }
            if (calltype == CallType.AUTO)
                calltype = CallType.SIP;
        }

        Boolean invalidCall = false;
        String[] dids = null;  // for GPRS + DTMF callthrough

        // Connection and data failures escaping the inner blocks are not rethrown here; they mark
        // the call invalid, which becomes UnavailableCallTypException further down.
        try {
            if (calltype == CallType.GPRS) {
                try {
                    // Under AUTO a failed gateway fetch is turned into an empty list so the
                    // fallback below runs; for an explicit GPRS choice the exception reaches the
                    // outer catch.
                    Bundle results = executeEnclosed(context,
                            BeldenixRequestFactory.getGprsCallThroughNumbers(dialnr));
                    dids = results.getStringArray("dids");
                } catch (ConnectionException e) {
                    // if connection failed fallback to next best callthrough-number
                    if (autoselect)
                        dids = new String[0];
                    else
                        throw e;
                }
                // Resetting dids to null matters: otherwise the empty array would trigger the "no
                // gateways" error for the new type. An explicit GPRS choice with no gateways keeps
                // the empty array and ends in PrepareCallExeption.
                if (dids.length == 0 && autoselect) {
                    if (WorkerService.connectionValidity.isCallThroughDtmfValid)
                        calltype = CallType.DTMF;
                    else
                        calltype = CallType.CALLBACK;
                    dids = null;
                }
            }
            // DTMF gateways are looked up only when the operator country is known; the content
            // provider is keyed by the current MCC/MNC and the first column of the first row is
            // the single gateway number.
            if (!Validator.isEmpty(operatorCountry) && calltype == CallType.DTMF) {
                String mccmnc = getCurrentOperatorMccMnc(context);
                Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.beldenix.classic.callthrough/" + mccmnc),
                        null, null, null, null);
                if (cursor.moveToNext()) {
                    dids = new String[1];
                    dids[0] = cursor.getString(0);
                } else {
                    dids = new String[0];
                    Mint.logException(new CallthroughException("No callthrough dids found for MNC " + mccmnc));
                }
                cursor.close();

                // Under AUTO an empty DTMF lookup falls back to callback if that is valid,
                // otherwise the call is marked invalid.
                if (dids.length == 0 && autoselect) {
                    if (WorkerService.connectionValidity.isCallbackValid) {
                        calltype = CallType.CALLBACK;
                        dids = null;
                    } else
                        invalidCall = true;
                }
            }
            // The callback request is only sent outside evaluate mode and its response keys are
            // merged into the result bundle.
            if (calltype == CallType.CALLBACK) {
                try {
                    if (!evaluate_mode &&
                            WorkerService.connectionValidity.isValidCallType(CallType.CALLBACK)) {
                        Bundle out = executeEnclosed(context,
                                BeldenixRequestFactory.makeCallBack(dialnr));
                        bundle.putAll(out);
                    }
                } catch (ConnectionException e) {
                    if (!autoselect)
                        throw e;
                    invalidCall = true;
                }
            }
            // GSM dials the raw request number, so no caller-id transformation applies to it.
            if (calltype == CallType.GSM && !evaluate_mode) {
                // call directly through the system dialer
                callPstn(context, request.getString(PHONE_NUMBER));
            }
        } catch (ConnectionException i) {
            L.e(i);
            invalidCall = true;
        } catch (DataException d) {
            L.e(d);
            invalidCall = true;
        }

        // The error names AUTO rather than the resolved type when the user chose automatic
        // selection; a non-null empty gateway list is reported separately as "no gateways".
        if (!WorkerService.connectionValidity.isValidCallType(calltype) || invalidCall)
            throw new UnavailableCallTypException((autoselect ? CallType.AUTO : calltype).getName(context));
        else if (dids != null && dids.length == 0)
            throw new PrepareCallExeption(context.getString(R.string.no_gateways));

        /* ************************* */
        /* answer prepared - now do: */
        /* setup call / start dialer */
        /* ************************* */

        // retrieve price
        float price = -1;
        // price stays -1 for GSM or when the cost lookup fails. beldenixRouted is set for every
        // non-GSM type either way.
        if (calltype != PrepareCall.CallType.GSM) {
            // Callback pricing never uses caller-id rates, whatever the caller-id selection is.
            boolean isCallerIdCall = callerId != null;
            try {
                Bundle out = executeEnclosed(context,
                        BeldenixRequestFactory.getDestinationCost(destinationnr, calltype == CallType.CALLBACK ? false : isCallerIdCall));
                // The merged response may carry "usedCallerId", which later decides the SIP caller
                // number and the analytics value.
                price = out.getFloat("costUSD");
                bundle.putAll(out);
            } catch (ConnectionException e) {
                L.w(e);
            }
            beldenixRouted = true;
        }
        // GSM counts as operator routed too, so both flags can be true only for non-SIP, non-GSM
        // types.
        boolean operatorrouted = calltype != PrepareCall.CallType.SIP;

        // in evaluate mode add the cost of the callback leg
        if (calltype == CallType.CALLBACK) {
            // For callback in evaluate mode the leg to the user's own number is priced and added,
            // e.g. 0.05 destination plus 0.02 leg gives 0.07; if either lookup failed the result
            // is -1.
            String prefixnr = GetImsiNumbers.getNumber(context, getCurrentImsi(context));
            if (evaluate_mode) {
                try {
                    Bundle out = executeEnclosed(context,
                            BeldenixRequestFactory.getDestinationCost(prefixnr, false));
                    if (price != -1)
                        price += out.getFloat("costUSD");
                } catch (ConnectionException e) {
                    L.w(e);
                    price = -1;
                }
            }
        }
        // Written after the merges so it overrides any costUSD that came from the enclosed
        // responses.
        bundle.putFloat("costUSD", price);
        bundle.putBoolean(BELDENIX_ROUTED, beldenixRouted);
        bundle.putBoolean(OPERATOR_ROUTED, operatorrouted);

        // perpare sip-profile
        if (!evaluate_mode && calltype == PrepareCall.CallType.SIP) {
            // Profile repair runs before dialing so the SIP call uses the refreshed settings.
            if (BeldenixApplication.shouldFixSipProfile(context)) {
                // fix sip-profile
                executeEnclosed(context, BeldenixRequestFactory.getSipInfo());
            }

            // make sip-call
            String caller_id = callerId != null && destinationnr != null && bundle.getBoolean("usedCallerId") ?
                    callerId.transformPhoneNumber(destinationnr) : destinationnr;
            WorkerService.makeSipCall(context, caller_id, destinationnr);
        }

        // Holds the resolved type, never AUTO, because AUTO is replaced during selection.
        bundle.putString(CALL_TYPE, calltype.name());

        // Analytics events are sent only for real calls, not evaluations.
        if (!evaluate_mode) {
            ReporterHelper.event(ReporterHelper.Category.Call, ReporterHelper.Action.Choice, calltype.name());
            ReporterHelper.event(ReporterHelper.Category.Call, ReporterHelper.Action.OutboundCallerId,
                    callerId != null && destinationnr != null && bundle.getBoolean("usedCallerId") ? callerId.getNumber() : "No");
            ReporterHelper.event(ReporterHelper.Category.Call, ReporterHelper.Action.Outbound, destinationnr);
        }
        L.d("Call stop");
        return bundle;
    }


    /**
     * Does nothing for a null number; FLAG_ACTIVITY_NEW_TASK is required because the context need
     * not be an Activity.
     */
    protected static void callPstn(Context context, String text) {

        if (text != null) {
            Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.fromParts("tel", text, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromUni", true);
            suppressIntentChooser(context, intent);
            context.startActivity(intent);
        }
    }

    /**
     * Numbers starting with a digit get a leading '+', e.g. "4930123" becomes "+4930123"; gateway,
     * destination and callthrough flag are stored in CallStateHelper before the dial intent is
     * started.
     */
    protected static void callPstnWithGateway(Context context, String text, String phone) {
        if (!Validator.isEmpty(phone)) {
            phone = phone.trim();
            if (phone.length() > 0 && Character.isDigit(phone.charAt(0)))
                phone = '+' + phone;
        }

        if (!Validator.isEmpty(text)) {
            text = text.trim();
            if (Character.isDigit(text.charAt(0)))
                text = '+' + text;
        }

        CallStateHelper.setCallthroughGatewayNumber(context, text);
        CallStateHelper.setCallDestNumber(context, phone);
        CallStateHelper.setCallthroughModeActive(context, true);

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.phone.extra.GATEWAY_PROVIDER_PACKAGE", context.getPackageName());
        intent.putExtra("com.android.phone.extra.GATEWAY_URI", Uri.fromParts("tel", text, null).toString());
        suppressIntentChooser(context, intent);
        context.startActivity(intent);
    }

    /**
     * Pins the intent to the first resolving activity whose package starts with "com.android"; if
     * none matches the intent is left unchanged and the system may show a chooser.
     */
    public static void suppressIntentChooser(Context context, Intent intent) {
        //if there is a system-dialer, don't show the intent chooser
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo activ : activities) {
            L.d(activ.toString());
            String packageName = activ.activityInfo.applicationInfo.packageName;
            if (packageName.startsWith("com.android")) {
                intent.setPackage(packageName);
                break;
            }
        }
    }


    /**
     * Opens the dialer with no number filled in.
     */
    public static void startDialer(Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        suppressIntentChooser(context, intent);
        context.startActivity(intent);
    }


    /**
     * Carries the rejected number so callers can show it.
     */
    public static class InvalidPhoneNumberException extends CustomRequestException {
        public String number;

        public InvalidPhoneNumberException(String number) {
            this.number = number;
        }
    }

    /**
     * Message is the localized name of the unavailable call type.
     */
    public static class UnavailableCallTypException extends CustomRequestException {
        public UnavailableCallTypException(String name) {
            super(name);
        }
    }


    public static class PrepareCallExeption extends CustomRequestException {
        public PrepareCallExeption(String message) {
            super(message);
        }
    }
}
