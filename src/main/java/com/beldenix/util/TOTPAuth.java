/*
 * Checks a six-digit time-based code. Time is cut into 30-second steps, and for each step an
 * HMAC-SHA1 over the 8-byte big-endian step counter is truncated to a number below 1,000,000. A
 * code is accepted if it matches any step from four before to four after the current one, about
 * two minutes either way. The shared Mac is re-initialized on every verification.
 */
package com.beldenix.util;

import com.beldenix.logging.L;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TOTPAuth {

    static byte [] decodedKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    static SecretKeySpec signKey = new SecretKeySpec(decodedKey, "HmacSHA1");
    static Mac mac = null;

    static {
        try {
            mac = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException nsa) {
            L.e(nsa);
        }
    }

    public static boolean check_code(long input_code) {
        // For example, a clock of 3,000,000 ms gives step 100, so steps 96 through 104 are tried.
        long t = (new Date().getTime() / TimeUnit.SECONDS.toMillis(30)),
             tl = 4, tu = 4;
        for (long i=-tl; i<=tu; i++) {
            int code = verify_code(t + i);
            // verify_code returns -1 when the Mac is unusable, and that value is never accepted.
            if (code >= 0 && code == input_code)
                return true;
        }
        return false;
    }

    private static int verify_code(long t) {
        byte[] data = new byte[8];
        long value = t;
        // Writes the counter most significant byte first; for example, step 1 becomes 00 00 00 00
        // 00 00 00 01.
        for (int i = 8; i-- > 0; value >>>= 8) {
            data[i] = (byte) value;
        }

        if (mac != null) {
            try {
                mac.init(signKey);
            } catch(InvalidKeyException e) {
                L.e(e);
                return -1;
            }

            byte[] hash = mac.doFinal(data);
            // The low four bits of the last of the 20 HMAC-SHA1 bytes pick an offset of 0..15, and
            // the four bytes starting there form the value.
            int offset = hash[20 - 1] & 0xF;
            long truncatedHash = 0;
            for (int i = 0; i < 4; ++i) {
                truncatedHash <<= 8;
                truncatedHash |= (hash[offset + i] & 0xFF);
            }
            // Clearing the sign bit and then reducing modulo 1,000,000 leaves at most six digits.
            // A code with leading zeros therefore compares as a smaller integer; for example,
            // 001234 is 1234.
            truncatedHash &= 0x7FFFFFFF;
            truncatedHash %= 1000000;
            return (int) truncatedHash;

        }

        return -1;

    }
}
