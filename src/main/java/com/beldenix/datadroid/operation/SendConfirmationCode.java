/*
 * Requests a confirmation code for a phone number. The phone and a country code are first saved to
 * the user's profile with setUserData, and then the code is requested. The returned phone becomes
 * the last confirmation number. Code 5 means already confirmed and triggers an immediate
 * verification. Any other non-OK code throws NumberConfirmationException. On success the result
 * holds the phone as "+" and its digits, and the caller id is updated.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;

import java.util.Locale;

/**
 * Operation SendConfirmationCode - Send PIN confirmation code to the phone number
 */
public class SendConfirmationCode extends BeldenixOperation {
    public static int OPCODE;

    public static final String PHONE = "phone";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";

    protected static final String URL_TELECOMAX_METHOD = "ConfirmCellPhoneSendCode";

    /**
     * The server reports this code when the number is already confirmed; execute treats it as a
     * non-error outcome.
     */
    public static final Integer ERROR_CODE_PHONE_ALREADY_CONFIRMED = 5;
    public static final Integer STUB_FAIL_CODE = -255;

    public class Response extends BeldenixOperation.GenericService2Response {

        class Info {
            String phone;
            String phone_setted;
            Integer current_attemp;
            Integer max_attemp;
        }

        Info info;
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        Bundle retval = new Bundle();
        L.d("%s start", URL_TELECOMAX_METHOD);
        String phone = Validator.numbersOnly(request.getString(PHONE));
        GetBalance.cached(context);
        // The country falls back in order: SIM country, then the default locale's ISO3 code in
        // upper case, then "USA".
        String countryIso = getCurrentSimCountry(context);
        if(Validator.isEmpty(countryIso)) {
            countryIso = Locale.getDefault().getISO3Country().toUpperCase();
        }
        if(Validator.isEmpty(countryIso)){
            countryIso = "USA";
        }

        GenericService2Response setupResponse = requestBeldenixCABAPI(context, GenericService2Response.class,"setUserData",
                getAccountLastName(context), getAccountFirstName(context),
                getAccountLogin(context), phone, null, null, null, null, null, countryIso,1);
        // A failed profile update stops here, before any code is requested.
        if(!setupResponse.isSuccessResponse()){
            throw new NumberConfirmationException(setupResponse.desc);
        }

        Response response = requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD);

        // Stored as digits only, and only when the server returned a non-empty phone.
        if(response != null && response.info != null && !Validator.isEmpty(response.info.phone)) {
            VerifyConfirmationCode.setLastConfirmationNumber(context, Validator.numbersOnly(response.info.phone));
        }
        // For an already confirmed number, the stored number is cleared and verification runs at
        // once with the phone prefixed by "!".
        if (response != null && response.code.equals(ERROR_CODE_PHONE_ALREADY_CONFIRMED)) {
            VerifyConfirmationCode.setLastConfirmationNumber(context,null);
            executeEnclosed(context, BeldenixRequestFactory.verifyConfirmationCode("!"+response.info.phone));
        }


        // The demo state is refreshed whatever the response code, and before any error is thrown.
        executeEnclosed(context, BeldenixRequestFactory.getDemoState());
        if(response != null && response.code.equals(BELDENIX_RESPONSE_CODE_OK)) {

            VerifyConfirmationCode.getLastConfirmationNumber(context);
        }
        // Codes other than OK and 5 throw with the server's description.
        if(response != null && ( !response.code.equals(BELDENIX_RESPONSE_CODE_OK) && !response.code.equals(ERROR_CODE_PHONE_ALREADY_CONFIRMED))){
            throw new NumberConfirmationException(response.desc);
        }
        if(response!=null) {

            // For example, a returned phone "1 (555) 123" becomes "+1555123" after keeping only
            // the digits.
            retval.putString(PHONE, "+"+ Validator.numbersOnly(response.info.phone));

            executeEnclosed(context, BeldenixRequestFactory.updateDroidCallerId(response.info.phone));
        }

        // The same bundle is broadcast to listeners and returned.
        broadcastResult(request, retval);
        L.d("%s result", URL_TELECOMAX_METHOD);
        return retval;
    }

    public class NumberConfirmationException extends  CustomRequestException{

        public NumberConfirmationException(String msg) {
            super(msg);
        }
    }
}
