/*
 * Joins the parts of an incoming SMS into one text and tests it against a fixed list of
 * confirmation-code patterns. The first pattern that matches decides the action. Its captured
 * digits are saved as the last confirmation code, then either sent for verification or stored as
 * the pre-registration PIN before a new-account request. After a match the broadcast is aborted
 * unless the leave-service-SMS preference is on.
 */
package com.beldenix.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.beldenix.BeldenixApplication;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.operation.RegisterNewAccount;
import com.beldenix.datadroid.operation.VerifyConfirmationCode;
import com.beldenix.logging.L;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens to incoming SMS messages and picks confirmation codes out of them.
 * A found code is stored and sent on for verification or account registration.
 */
public class SmsReceiver extends BroadcastReceiver {
	
	/**
	 * Group 1 of each pattern is the code, and array order matters to onReceive: the first pattern
	 * triggers verification and the second triggers registration. Example: "Confirmation code 1234
	 * from X" captures 1234.
	 */
	public static Pattern[] CONFIRMATION_PATTERNS = new Pattern[] { Pattern.compile("^Confirmation code.*\\s([0-9]+)\\s*from .*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), Pattern.compile("^Your code activation ([0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) };

	public static String SENDER = "sender";
	public static String MESSAGE = "message";
	protected static String PDUS = "pdus";

	
	/**
	 * Returns an empty bundle when there is no intent or no extras, and onReceive treats that as
	 * no message.
	 */
	public static Bundle getMessgaeBundle(Intent intent) {
		Bundle bundle = new Bundle();
		if (intent == null || intent.getExtras() == null) {
			return bundle;
		}
		
		Bundle extras = intent.getExtras();
		Object[] pdusObj = (Object[]) extras.get(PDUS);

		String sender = null;
		String body = "";
		long date = 0L;

		for (int idx = 0; idx < pdusObj.length; idx++) {
			SmsMessage currentSMS = SmsMessage.createFromPdu((byte[]) pdusObj[idx]);
			// The sender comes from the first PDU only, while the bodies of all parts are joined
			// in order to rebuild a multi-part message.
			if (sender == null) {
				sender = currentSMS.getOriginatingAddress();
			}

			if (date == 0) {
				date = currentSMS.getTimestampMillis();
			}

			body += currentSMS.getMessageBody();
		}

		bundle.putString(SENDER, sender);
		bundle.putString(MESSAGE, body);
		return bundle;
	}


	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		L.d("sms message is arrived %s", intent.getAction());

		Bundle messageContent = getMessgaeBundle(intent);
		String content = messageContent.getString(MESSAGE);

		if (TextUtils.isEmpty(content)) {
			return;
		}

		//check regexps
		int i = 0;
		for (Pattern pattern : CONFIRMATION_PATTERNS) {
			// i is the 1-based position of the current pattern.
			i++;
			Matcher matcher = pattern.matcher(content);
			if (matcher.find()) {
				String firstCode = matcher.group(1);
				VerifyConfirmationCode.setLastConfirmationCode(context, firstCode);
				if (i == 1) {
					final BeldenixRequestManager prefs = BeldenixRequestManager.from(context);
					prefs.execute(BeldenixRequestFactory.verifyConfirmationCode(firstCode), null);
				}

				if (i == 2) {
					RegisterNewAccount.setPreregistrationPhonePin(context, firstCode);
					RegisterNewAccount.setPreregistrationAutoSms(context, true);


					BeldenixRequestManager.from(context).execute(BeldenixRequestFactory.registerNewAccount(), null);
				}
				
				// unless the user wants to keep service SMS, stop the broadcast from reaching other receivers
				final boolean leaveSms = BeldenixApplication.getPreferenceValue(context, R.string.preference_leave_service_sms, false);
				if (!leaveSms) {
					// This only has an effect on an ordered broadcast, where it keeps
					// lower-priority receivers from getting the SMS.
					abortBroadcast();
				}

				// Stops after the first matching pattern, so each message starts at most one
				// request.
				return;
			}

		}
	}

}
