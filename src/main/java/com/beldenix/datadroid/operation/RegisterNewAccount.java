/*
 * Runs a phone-and-email preregistration flow against the service API, then registers the account.
 * Each execute call first refreshes a cached PreregState, which holds the session id, the server's
 * confirmation info and a stage. The stage then picks one step: send PINs, confirm the entered
 * PINs, or register once both phone and email show as confirmed. Callers store the email, phone
 * and PINs as string preferences through the static accessors before calling execute. A successful
 * registration saves the account credentials and marks the state COMPLETE. requestPapVisitorId can
 * fill in a partner visitor id, which is sent with the registration.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.events.OnPreregistrationSmsCode;
import com.beldenix.logging.L;
import com.beldenix.service.receivers.BeldenixInstallReffererReceiver;
import com.beldenix.util.Validator;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RegisterNewAccount extends BeldenixOperation {
    public static int OPCODE;
    /**
     * Request flag: execute skips all PIN steps and only registers if both the stored phone and
     * email are already confirmed.
     */
    public static final String CHECK_MODE = "CHECK_MODE";
    /**
     * Request flag: when the state is PIN_SENT, execute sends the PINs again instead of confirming
     * them.
     */
    public static final String RETRY_MODE = "RETRY_MODE";

    // preregistration properties
    private static final String PREREGISTRATION_PHONE_PIN = "PREREGISTRATION_PHONE_PIN";
    private static final String PREREGISTRATION_EMAIL_PIN = "PREREGISTRATION_EMAIL_PIN";
    /**
     * Holds "yes" or nothing, so only the key's presence is checked.
     */
    private static final String PREREGISTRATION_PARSE_SMS = "PREREGISTRATION_PARSE_SMS";

    public static final String PREREGISTRATION_EMAIL = "PREREGISTRATION_EMAIL";
    public static final String PREREGISTRATION_PHONE = "PREREGISTRATION_PHONE";

    /**
     * Only FRESH_SESSION and PIN_SENT count as active; no cached state, NEW and COMPLETE all give
     * false.
     */
    public static boolean isPreregistrationActive(Context context) {
        PreregState state = getCachedResponse(context, PreregState.class);
        return state != null && state.state != PreregState.State.NEW && state.state != PreregState.State.COMPLETE;
    }

    /**
     * Never returns null: with nothing cached it returns a fresh NEW state, which is not written
     * to the cache.
     */
    public static PreregState getPreRegState(Context context) {
        PreregState state = getCachedResponse(context, PreregState.class);
        return state == null ? new PreregState() : state;
    }

    /**
     * Writing COMPLETE back makes isPreregistrationActive return false from then on.
     */
    private static void completePreRegistration(Context context) {
        PreregState state = getCachedResponse(context, PreregState.class);
        if (state != null) {
            state.state = PreregState.State.COMPLETE;
        }
        setResponseCache(context, state);
    }

    /**
     * Keeps the cached session id, so the next getPreregState revalidates it and moves the state
     * from NEW to FRESH_SESSION if the server still accepts it.
     */
    public static void resetPreregistration(Context c) {

        PreregState state = getCachedResponse(c, RegisterNewAccount.PreregState.class);
        if (state == null) {
            state = new PreregState();
        }
        state.state = PreregState.State.NEW;
        state.prereginfo = new PreRegResponse();

        setPreregistrationEmail(c, null);
        setPreregistrationPhone(c, null);

        setPreregistrationEmailPin(c, null);
        setPreregistrationPhonePin(c, null);
        setResponseCache(c, state);
    }

    public static String getPreregistrationEmail(Context c) {
        return getStringPreference(c, PREREGISTRATION_EMAIL, null);
    }

    public static void setPreregistrationEmail(Context c, String email) {
        setStringPreference(c, PREREGISTRATION_EMAIL, email);
    }

    /**
     * Storing null for false removes the flag, because hasPreregistrationAutoSms only tests for a
     * stored value.
     */
    public static void setPreregistrationAutoSms(Context c, Boolean b) {
        setStringPreference(c, PREREGISTRATION_PARSE_SMS, b ? "yes" : null);
    }

    public static boolean hasPreregistrationAutoSms(Context c) {
        return getStringPreference(c, PREREGISTRATION_PARSE_SMS, null) != null;
    }

    public static String getPreregistrationEmailPin(Context c) {
        return getStringPreference(c, PREREGISTRATION_EMAIL_PIN, null);
    }

    public static void setPreregistrationEmailPin(Context c, String pin) {
        setStringPreference(c, PREREGISTRATION_EMAIL_PIN, pin);
    }

    public static String getPreregistrationPhone(Context c) {
        return getStringPreference(c, PREREGISTRATION_PHONE, null);
    }

    public static void setPreregistrationPhone(Context c, String phone) {
        setStringPreference(c, PREREGISTRATION_PHONE, phone);
    }

    public static String getPreregistrationPhonePin(Context c) {
        return getStringPreference(c, PREREGISTRATION_PHONE_PIN, null);
    }

    public static void setPreregistrationPhonePin(Context c, String pin) {
        setStringPreference(c, PREREGISTRATION_PHONE_PIN, pin);
    }


    /**
     * На основе reference (partnerid) переданного в руфер интенте, запрашиваем у партнёрской сети visitorId
     */
    public static boolean requestPapVisitorId(final Context c, BeldenixInstallReffererReceiver.RefferalInfo refferal) throws DataException, ConnectionException {

        // The partner id comes from the install referral, and the banner id is sent empty.
        PartnerInfo info = new PartnerInfo();
        info.partnerid = refferal.getPap_reference();
        info.banner_id = "";

        String url = new Uri.Builder().scheme("http").authority("affiliate.partner-network.example")
                .path("/scripts/click.php")
                .appendQueryParameter("a_aid", info.partnerid)
                .appendQueryParameter("a_bid", info.banner_id).build().toString();
        URLConnection conn = null;
        try {
            // getHeaderFields on this connection makes the request; only the cookies are read, and
            // the body is ignored.
            conn = new URL(url).openConnection();


            List<String> hvalue = conn.getHeaderFields().get("Set-Cookie");
            if (hvalue != null) {
                for (Iterator<String> i = hvalue.iterator(); i.hasNext(); ) {
                    String c1 = i.next();
                    List<HttpCookie> cookies = java.net.HttpCookie.parse(c1);
                    for (HttpCookie cookie : cookies) {
                        // The first PAPVisitorId cookie ends the search with true, even when its
                        // value is empty. In that case the referral is left unchanged.
                        if (cookie.getName().equals("PAPVisitorId")) {
                            String id = cookie.getValue();
                            L.d("PAP visitorId :: %s", id);
                            if (!Validator.isEmpty(id)) {
                                refferal.setPap_reference(info.partnerid);
                                // The update is made on the caller's object, so registerUser reads
                                // the new visitor id right after this call returns.
                                refferal.setPap_visitor(id);
                                BeldenixOperation.setRefferal(c,refferal);
                            }
                            return true;
                        }
                    }
                }
            }

            //return false, если не получили cookie PAPVisitorId
            return false;
        } catch (MalformedURLException e) {
            // A malformed URL becomes DataException and other I/O failures become
            // ConnectionException, matching execute's declared exceptions.
            throw new DataException(e);
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            // Only HTTP connections have disconnect, so other connection types are left as they
            // are.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }


    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        L.d("Start account registration");
        Bundle data = new Bundle();
        // This can make one or two network calls and always leaves a state with a session id in
        // the cache.
        PreregState state = getPreregState(context);
        boolean retryMode = request.getBoolean(RETRY_MODE);
        // In check mode the method returns here, so the finally block below that fires the
        // auto-SMS event does not run.
        if (request.getBoolean(CHECK_MODE)) {
            if (state.prereginfo != null && state.isPhoneConfirmed(getPreregistrationPhone(context)) && state.isEmailConfirmed(getPreregistrationEmail(context))) {
                GenericService2Response response = registerUser(context);
                // registerUser returns null on success, so hasErr only writes ResponseCode and
                // ResponseMessage into data on failure.
                hasErr(response, data);
            }
            return data;
        }

        GenericService2Response response = null;
        try {
            // A NEW or COMPLETE state matches neither branch, and execute returns an empty bundle.
            if ((state.state == PreregState.State.FRESH_SESSION || (state.state == PreregState.State.PIN_SENT && retryMode))) {
                response = sendPins(context, data);
                if (hasErr(response, data))
                    return data;
                else {
                    // The stage moves to PIN_SENT only after both send calls succeed, so a failed
                    // send leaves the state unchanged for the next attempt.
                    state.state = PreregState.State.PIN_SENT;
                    setResponseCache(context, state);
                }
            } else if (state.state == PreregState.State.PIN_SENT) {
                response = confirmPins(context, data);
                if (hasErr(response, data))
                    return data;
                // The state is re-read because confirmPins refreshes the cached prereginfo from
                // the server in its finally block. Only then do the confirmed flags reflect the
                // PINs just accepted.
                state = getCachedResponse(context, PreregState.class);
                if (state.isPhoneConfirmed(getPreregistrationPhone(context)) && state.isEmailConfirmed(getPreregistrationEmail(context))) {
                    response = registerUser(context);
                    hasErr(response, data);
                }
                return data;
            }
        } finally {
            // Runs after the send and confirm paths alike, including when they return an error or
            // throw.
            if (hasPreregistrationAutoSms(context))
                fireGlobalEvent(new OnPreregistrationSmsCode());
        }
        return data;
    }


    /**
     * A null response counts as success, because sendPins, confirmPins and registerUser return
     * null when every call succeeds.
     */
    private boolean hasErr(GenericService2Response response, Bundle data) {
        if (response != null && !response.isSuccessResponse()) {
            data.putInt("ResponseCode", response.code);
            data.putString("ResponseMessage", response.desc);
            return true;
        } else
            return false;
    }

    /**
     * Validates the cached session or obtains a new one. For example, if the server rejects a
     * stored sid, setSessionid(null) resets the state to NEW with empty info. preregGetSid then
     * supplies a new sid, and setSessionid moves the state to FRESH_SESSION. Every path that
     * reaches the server writes the state back to the cache.
     */
    private PreregState getPreregState(Context context) throws ConnectionException, CustomRequestException, DataException {
        PreregState state = getCachedResponse(context, PreregState.class);
        if (state == null) {
            state = new PreregState();
        }

        String sid = state.getSessionid();
        PreRegResponse info = new PreRegResponse();
        if (sid != null) {
            info = requestBeldenixCABAPI(context, PreRegResponse.class, "preregGetAllInfoFromSid", sid, getSiteId(context), SESSIONLESS, IGNORESESSION);
            if (!info.isSuccessResponse()) {
                state.setSessionid(null);
                sid = null;
            } else {
                state.prereginfo = info;
                // NEW with a valid sid is what resetPreregistration leaves behind; other stages
                // are kept.
                if (state.getState() == PreregState.State.NEW)
                    state.setState(PreregState.State.FRESH_SESSION);
            }

            setResponseCache(context, state);
        }

        if (sid == null) {
            SidResponse sidResponse = requestBeldenixCABAPI(context, SidResponse.class, "preregGetSid", getSiteId(context), SESSIONLESS, IGNORESESSION);

            sid = sidResponse.sid;
            state.setSessionid(sid);
            // prereginfo gets the response from the sid check above, or an empty PreRegResponse
            // when no sid was cached.
            state.prereginfo = info;
            setResponseCache(context, state);
        }

        return state;
    }

    /**
     * Returns null when every needed confirmation succeeds. Otherwise it returns the failing
     * response and puts its desc into data under the phone or email key. The phone is confirmed
     * first, so a phone failure skips the email call.
     */
    private GenericService2Response confirmPins(Context context, Bundle data) throws ConnectionException, CustomRequestException, DataException {
        GenericService2Response response;
        try {
            PreregState state = getCachedResponse(context, PreregState.class);

            String email = getPreregistrationEmail(context);
            String phone = getPreregistrationPhone(context);
            // The email is lower-cased and trimmed, and the phone is cut to digits. These forms
            // are the map keys used for the confirmed check and are sent to the server.
            if (email != null) email = email.toLowerCase().trim();
            if (phone != null) phone = Validator.numbersOnly(phone.toLowerCase().trim());

            String sid = state.getSessionid();


            // Call preregConfirmCellphone - передаем pin для телефона.
            if (!state.isPhoneConfirmed(phone)) {
                response = requestBeldenixCABAPI(context, GenericService2Response.class, "preregConfirmCellphone", sid, getSiteId(context), phone,
                        getPreregistrationPhonePin(context), SESSIONLESS, IGNORESESSION);
                if (!response.isSuccessResponse()) {
                    data.putString(PREREGISTRATION_PHONE, response.desc);
                    return response;
                }
            }

            // Call preregConfirmEmail - передаем pin для email.
            if (!state.isEmailConfirmed(email)) {
                response = requestBeldenixCABAPI(context, GenericService2Response.class, "preregConfirmEmail", sid, getSiteId(context), email,
                        getPreregistrationEmailPin(context), SESSIONLESS, IGNORESESSION);
                if (!response.isSuccessResponse()) {
                    data.putString(PREREGISTRATION_EMAIL, response.desc);
                    return response;
                }
            }
        } finally {
            // Always refreshes prereginfo from the server, even when a confirmation failed or
            // threw, so the cache shows which items are now confirmed.
            getPreregState(context);
        }
        return null;
    }

    /**
     * Mirrors confirmPins: it skips confirmed items, sends the phone PIN before the email PIN,
     * stops at the first failure, and returns null on full success.
     */
    private GenericService2Response sendPins(Context context, Bundle data) throws ConnectionException,
            CustomRequestException, DataException {
        GenericService2Response response;
        // Send pins for phone and email
        PreregState state = getCachedResponse(context, PreregState.class);
        String email = getPreregistrationEmail(context);
        String phone = getPreregistrationPhone(context);
        if (email != null) email = email.toLowerCase().trim();
        if (phone != null) phone = Validator.numbersOnly(phone.toLowerCase().trim());


        // Call preregSendPinToCellPhone
        if (!state.isPhoneConfirmed(phone)) {

            response = requestBeldenixCABAPI(context, GenericService2Response.class, "preregSendPinToCellPhone", state.getSessionid(), getSiteId(context), phone, SESSIONLESS, IGNORESESSION);
            if (!response.isSuccessResponse()) {
                data.putString(PREREGISTRATION_PHONE, response.desc);
                return response;
            }
        }
        // Call preregSendPinToEmail
        if (!state.isEmailConfirmed(email)) {
            // The email PIN request also passes the device's default locale country code.
            response = requestBeldenixCABAPI(context, GenericService2Response.class, "preregSendPinToEmail", state.getSessionid(), getSiteId(context), email, java.util.Locale.getDefault().getCountry(), SESSIONLESS, IGNORESESSION);
            if (!response.isSuccessResponse()) {
                data.putString(PREREGISTRATION_EMAIL, response.desc);
                return response;
            }
        }
        return null;
    }

    private GenericService2Response registerUser(Context context) throws ConnectionException, CustomRequestException, DataException {
        // Call registerUser with the session id, email and phone
        String sid = getCachedResponse(context, PreregState.class).getSessionid();
        BeldenixInstallReffererReceiver.RefferalInfo reffer = getRefferal(context);


        // A referral with a partner reference but no visitor id gets its visitor id fetched first,
        // so the registration call carries both values.
        if (!Validator.isEmpty(reffer.getPap_reference()) && Validator.isEmpty(reffer.getPap_visitor())) {
            requestPapVisitorId(context, reffer);

        }
        executeEnclosed(context, BeldenixRequestFactory.setPiwikData());
        RegisterUser registerResponse = requestBeldenixCABAPI(context, RegisterUser.class, "registerUser", "Android", "Registration", getPreregistrationEmail(context), null, null, null, java.util.Locale.getDefault().getISO3Country(), null, getPreregistrationPhone(context), null, 0, 0, getSiteId(context), reffer.getPap_reference(), reffer.getPap_visitor(), null, java.util.Locale.getDefault().getLanguage(), 1, sid, null, SESSIONLESS, IGNORESESSION);
        // Success needs both a success code and a result other than "err".
        if (registerResponse.isSuccessResponse() && !"err".equals(registerResponse.result)) {
            // сохраняем данные аккаунта
            BeldenixOperation.setAccountEmail(context, getPreregistrationEmail(context));
            BeldenixOperation.setAccountUserId(context, registerResponse.userId);
            BeldenixOperation.setAccountPassword(context, registerResponse.password);
            // Credentials are saved before the state is marked COMPLETE.
            completePreRegistration(context);
            return null;
        } else {
            // When desc is missing, str is copied into it, so hasErr still has a message for
            // ResponseMessage.
            if (registerResponse.desc == null)
                registerResponse.desc = registerResponse.str;
            return registerResponse;
        }

    }


    /**
     * One server record for an email or phone; confirm equal to "yes" marks it confirmed.
     */
    public static class PreRegInfo {
        String confirm;
        String date;
        String email;
        String phone;

    }

    /**
     * The maps are keyed by email address and phone number; the confirmed checks in PreregState
     * look entries up by these keys.
     */
    public static class PreRegResponse extends GenericService2Response {
        HashMap<String, PreRegInfo> emails = new HashMap<String, PreRegInfo>();
        HashMap<String, PreRegInfo> phones = new HashMap<String, PreRegInfo>();
    }

    /**
     * Cached between execute calls; the stage moves NEW → FRESH_SESSION → PIN_SENT → COMPLETE. A
     * lost session drops it back to NEW.
     */
    public static class PreregState {
        public enum State {
            NEW, FRESH_SESSION, PIN_SENT, COMPLETE
        }

        public PreregState() {

        }

        public PreRegResponse prereginfo = new PreRegResponse();
        String sessionid = null;
        State state = State.NEW;

        public String getSessionid() {
            return sessionid;
        }

        /**
         * A null sid resets the state to NEW with empty info. A non-null sid advances only NEW to
         * FRESH_SESSION, and every other stage is kept.
         */
        public void setSessionid(String sessionid) {
            this.sessionid = sessionid;
            if (sessionid == null) {
                this.state = State.NEW;
                this.prereginfo = new PreRegResponse();
            }
            if (sessionid != null && this.state == State.NEW)
                this.state = State.FRESH_SESSION;
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        /**
         * The lookup is exact, so the caller must pass the same normalized form the server used as
         * the key; a missing entry means not confirmed.
         */
        public boolean isEmailConfirmed(String email) {
            PreRegInfo info = null;
            if (prereginfo != null && prereginfo.emails != null)
                info = prereginfo.emails.get(email);
            return info != null && "yes".equals(info.confirm);
        }

        public boolean isPhoneConfirmed(String phone) {
            PreRegInfo info = null;
            if (prereginfo != null && prereginfo.phones != null)
                info = prereginfo.phones.get(phone);
            return info != null && "yes".equals(info.confirm);
        }

    }

    /**
     * result equal to "err" marks a failed registration even when the response code reports
     * success.
     */
    public class RegisterUser extends GenericService2Response {
        String result;

        String userId;
        String password;
        String str;
    }

    public class SidResponse extends GenericService2Response {
        String sid;

    }

    static protected class PartnerInfo {
        String partnerid;
        String banner_id;

    }
}
