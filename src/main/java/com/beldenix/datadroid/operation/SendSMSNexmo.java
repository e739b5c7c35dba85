/*
 * Sends one outbound SMS through the server's sendSMSNexmo method and returns its cost, part count
 * and message id in a Bundle. The destination is normalized, and the text is Base64-encoded and
 * flagged as 7-bit or 16-bit depending on whether it is pure ASCII. A failed response is reported
 * as an OutboundSMSError event and thrown as SmsSendException carrying the server code. A
 * successful one is reported with its cost in cents and counted via WorkerService.trackSms.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.service.WorkerService;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class SendSMSNexmo extends BeldenixOperation {
	public static int OPCODE;
	public static final String TELECOMAX_METHOD = "sendSMSNexmo";

	public static final String NUMBER = "NUMBER";
	public static final String CONTENT = "CONTENT";
	public static final String DID = "DID";

	public static final String PRICE_FULL = "PRICE_FULL";
	public static final String PART_COUNT = "PART_COUNT";
	public static final String SMS_ID = "SMS_ID";

	/**
	 * Carries the server's numeric response code alongside the description, so callers can branch
	 * on getCode.
	 */
	public static class SmsSendException extends CustomRequestException {

		private final Integer code;

		public SmsSendException(Integer code, String desc) {
			super(desc);
			this.code = code;
		}

		public Integer getCode() {
			return code;
		}
	}

	/**
	 * Fields stay at their defaults (0 cost, 0 parts, null id) unless the response fills them, so
	 * the result Bundle can hold zeros.
	 */
	class NexmoSmsSendResponse extends GenericSmsServiceResponse {
		Float full_sms_cost = 0F;
		String nexmo_status;
		String phone = null;
		Integer count_sms = 0;
		String id = null;
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
			CustomRequestException {
		L.d(TELECOMAX_METHOD);

		Charset ascii = Charset.forName("US-ASCII");
		CharsetEncoder asciiEncoder = ascii.newEncoder();
		boolean canEncode = true;

		String number = normalizedNumber(context, request.getString(NUMBER));
		String content = request.getString(CONTENT);

		// 7-bit encoding for plain ASCII text, 16-bit otherwise
		canEncode = canEncode && asciiEncoder.canEncode(content);

		// Encoding example: "hello" can be encoded as ASCII, so 7 is sent; "héllo" cannot, so 16
		// is sent. NO_WRAP keeps the Base64 text on one line.
		NexmoSmsSendResponse res = requestBeldenixCABAPI(context, new NexmoSmsSendResponse(), TELECOMAX_METHOD, number, null,
				canEncode ? 7 : 16 , Base64.encodeToString(content.getBytes(),  Base64.NO_WRAP));

		if(!res.isSuccessResponse()) {
			ReporterHelper.event(ReporterHelper.Category.OutboundSMSError,
					                    ReporterHelper.Action.buildSpecial(res.desc),
					                    res.nexmo_status,
					                    res.code.longValue());
			throw new SmsSendException(res.code, res.desc);
		}
		// cost reported in cents
		ReporterHelper.event(ReporterHelper.Category.OutboundSMS,  ReporterHelper.Action.Send, "Successful", Math.round(res.full_sms_cost.doubleValue() * 100.0));

		// Reached only on success. The Bundle returns the raw cost as a float, unlike the event
		// above, which rounds it to cents: 0.057 becomes 5.7 and then 6.
		Bundle result = new Bundle();

		result.putFloat(PRICE_FULL, res.full_sms_cost);
		result.putInt(PART_COUNT, res.count_sms);
		result.putString(SMS_ID, res.id);

		// Counted only after a successful send, since failures throw above.
		WorkerService.trackSms(context);
		return result;
	}
}
