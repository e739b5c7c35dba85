/*
 * Saves a DID's simplified voice and SMS forwarding settings, passed as a serialized Info object
 * under DID_SETTINGS. It first renames the DID, then adjusts the settings: voicemail is turned off
 * without a valid email, and the second forward is turned off when its destination is empty or,
 * for a phone target, has no digits. The voice rules go to FR2SetSimpleVoiceRulesForDid, whose
 * Response throws ForwardRulesException on any non-OK code, so a failure stops before the SMS
 * step. SMS rules are sent only when sms_on is set, after which the DID's rules and the DID list
 * are refreshed.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.util.Validator;

public class SetSimpleVoiceRulesForDid extends BeldenixOperation {
    public static int OPCODE;

    public static final String DID_SETTINGS = "DID_SETTINGS";

    public static final String URL_TELECOMAX_METHOD = "FR2SetSimpleVoiceRulesForDid";
    public static final String URL_TELECOMAX_METHOD2 = "setForwRulesSMS";


    /**
     * Uses Android's stock email pattern; a string such as "bob@" does not match, which disables
     * voicemail below.
     */
    private boolean isValidEmail(CharSequence target) {
      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
      CustomRequestException {

      // The settings object is changed in place by the checks below before its values are sent.
      final GetSimpleVoiceRulesForDid.Info settings = (GetSimpleVoiceRulesForDid.Info) request.getSerializable(DID_SETTINGS);
      // The rename runs first as its own enclosed request, so it is already issued if the
      // voice-rules update later fails.
      executeEnclosed(context, BeldenixRequestFactory.setNameDid(settings.didid, settings.name));

      // invalid email
      settings.getVoice().setVoiceMailEnable(
        (settings.getVoice().getVoiceMailEnable() && isValidEmail(settings.getVoice().getVoiceMailEmail()))
      );

      // empty destination or invalid number
      if( TextUtils.isEmpty(settings.getVoice().getSecondForwardDest())
                  || ( settings.getVoice().getSecondForwardType() == GetSimpleVoiceRulesForDid.ForwardType.PHONE
                  && TextUtils.isEmpty(Validator.numbersOnly(settings.getVoice().getSecondForwardDest()))
                  ) )
        settings.getVoice().setSecondForwardType(GetSimpleVoiceRulesForDid.ForwardType.OFF);

      // Values are sent in the server's positional order, and voicemail is converted with yesNo
      // after the check above. A failure raises ForwardRulesException from Response.checkErrors,
      // so res needs no further check.
      Response res =
        requestBeldenixCABAPI(context, Response.class,
          URL_TELECOMAX_METHOD,
                    settings.didid,
                    settings.getVoice().getVoiceHelloEnable(),
                    settings.getVoice().getVoiceHelloFileName(),
                    "yes",
                    settings.getVoice().getVoiceForwardFolowDroidId(),
                    settings.getVoice().getVoiceForwardCallToAllDevices(),
                    settings.getVoice().getVoiceForwardShowRealCallerId(),

                    settings.getVoice().getFirstForwardType().getScheme(),
                    settings.getVoice().getFirstForwardDest(),
                    settings.getVoice().getFirstForwardTimeOut(),

                    settings.getVoice().getSecondForwardEnable(),
                    settings.getVoice().getSecondForwardType().getScheme(),
                    settings.getVoice().getSecondForwardDest(),
                    settings.getVoice().getSecondForwardTimeOut(),

                    yesNo(settings.getVoice().getVoiceMailEnable()),
                    settings.getVoice().getVoiceMailFileName(),
                    settings.getVoice().getVoiceMailBeepAfterFile(),
                    GetUserData.getAccountLogin(context),
                    "no"
        );

        // Empty SMS destinations have their channel disabled; these switches are adjusted whether
        // or not SMS forwarding is on.
        if( TextUtils.isEmpty(settings.getSms().forward_email) ) {
          settings.getSms().setEmailEnable(false);
        }
        if( TextUtils.isEmpty(settings.getSms().forward_sms) ) {
          settings.getSms().setPhoneEnable(false);
        }
        // Sent only when sms_on is set. Two fixed values, yes and then no with an empty string,
        // sit between the DID fields and the SMS forwarding fields.
        if( asYesNoFlag(settings.sms_on)) {
          requestBeldenixCABAPI(context, Response.class,
            URL_TELECOMAX_METHOD2,
            settings.didid,
            settings.did,
            yesNo( Boolean.valueOf( true )),
            settings.getSms().forward_email_activate,
            settings.getSms().forward_email,
            yesNo( Boolean.valueOf( false )),
            "",
            settings.getSms().forward_sms_activate,
            settings.getSms().forward_sms);
        }

        // Re-reads the DID's simple rules and the DID list so they show the saved values.
        executeEnclosed(context, BeldenixRequestFactory.getSimpleVoiceRulesForDid(settings.didid));
        executeEnclosed(context, BeldenixRequestFactory.getDIDs());
        return null;
    }

    /**
     * Runs the parent check first, then rejects any code other than OK, null included, as
     * ForwardRulesException carrying the server description.
     */
    static class Response extends GenericService2Response {
      @Override
      protected void checkErrors(Context context) throws CustomRequestException, DataException, ConnectionException {
        super.checkErrors(context);
        if( ! (BELDENIX_RESPONSE_CODE_OK.equals(code)  ))
          throw new ForwardRulesException(desc);
      }
    }

    public static class ForwardRulesException extends CustomRequestException {
        public ForwardRulesException(String detailMessage) {
            super(detailMessage);
        }
    }
}
