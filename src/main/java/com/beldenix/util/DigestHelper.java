/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and returns it as 32
 * lowercase hex characters. If MD5 is unavailable, it returns an empty string.
 */
package com.beldenix.util;

import com.beldenix.logging.L;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestHelper {

    public static String md5(String password) {
        String s = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());

            byte byteData[] = md.digest();

            //convert the byte to hex format
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                String h = Integer.toHexString(0xFF & byteData[i]);
                // Padding to two characters keeps every byte at exactly two digits; for example,
                // 0x05 becomes "05".
                while (h.length() < 2)
                    h = "0" + h;
                sb.append(h);
            }

            s = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            L.e(e);
        }
        return s;
    }
}
