package com.beldenix.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Input checks. Every method accepts null.
 */
public class Validator {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The digits of the string, "" for null: "+1 (650) 25-3" gives "1650253".
     */
    public static String numbersOnly(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /**
     * True for an international number written with digits, spaces, "+", "-", ".", "(" and ")"
     * whose digits (country code first) have a possible length for their country. Anything else,
     * such as a Skype name, is not a phone.
     */
    public static boolean phoneValid(String phone) {
        return phone != null && phone.matches("[+0-9 ().-]+")
                && PhoneNumberUtil.getInstance().isPossibleNumber("+" + numbersOnly(phone), "ZZ");
    }
}
