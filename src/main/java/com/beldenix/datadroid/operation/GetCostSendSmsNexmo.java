/*
 * Asks the remote "getCostSendSmsNexmo" method what an SMS would cost, then returns its full price
 * and part count in a Bundle. The number is normalized first. The message is chosen as 7-bit or
 * 16-bit by whether it is pure US-ASCII, and it is sent Base64-encoded. A failed response becomes
 * an UnknownSmsCostException that carries the server's code and description.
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

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class GetCostSendSmsNexmo extends BeldenixOperation {

    public final static String TELECOMAX_METHOD = "getCostSendSmsNexmo";
    public static final String NUMBER = "NUMBER";
    public static final String PRICE_FULL = "PRICE_FULL";
    public static final String PART_COUNT = "PART_COUNT";
    public static int OPCODE;
    public static final String CONTENT = "CONTENT";

    class NexmoSmsCostResponse extends GenericSmsServiceResponse {
        // 7 = GSM 7-bit plain text, 16 = UTF-16; the request sends its own choice
        Integer encoding = 7;
        Float price_full = 0f;
        String phone = null;
        Integer count = 0;
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        L.d(TELECOMAX_METHOD);

        final Charset asciicset = Charset.forName("US-ASCII");
        final CharsetEncoder asciiEncoder = asciicset.newEncoder();
        String tonumber = normalizedNumber(context, request.getString(NUMBER));
        final String message = request.getString(CONTENT);
        final NexmoSmsCostResponse response = requestBeldenixCABAPI(context,
                                                                new NexmoSmsCostResponse(),
                                                                TELECOMAX_METHOD,
                                                                tonumber,
                                                                asciiEncoder.canEncode(message) ? 7 : 16,
                                                                Base64.encodeToString(message.getBytes(), Base64.NO_WRAP));
        if(response.isSuccessResponse()) {
            final Bundle array = new Bundle();
            array.putFloat(PRICE_FULL, response.price_full);
            array.putInt(PART_COUNT, response.count);
            return array;
        } else {
            throw new UnknownSmsCostException(response.code, response.desc);
        }
    }

    /**
     * Keeps the server's numeric result code alongside the message, so callers can tell failure
     * kinds apart by getCode.
     */
    public static class UnknownSmsCostException extends CustomRequestException {
        private final Integer code;

        public UnknownSmsCostException(Integer code, String message) {
            super(message);
            this.code = code;
        }

        public Integer getCode() {
            return code;
        }
    }
}
