package com.beldenix.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Countries and their dialing codes, from libphonenumber's metadata. ISO codes are returned in
 * upper case.
 */
public class CountryCodeUtil {

    /**
     * The country of the SIM card, else of the default locale; null if it has no dialing code.
     */
    public static CountryPrefixDetails getMyCountry(Context context) {
        String iso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        if (Validator.isEmpty(iso)) iso = Locale.getDefault().getCountry();
        String code = getCountryPhoneCode(iso);
        return Validator.isEmpty(code) ? null : new CountryPrefixDetails(iso.toUpperCase(Locale.US), code);
    }

    /**
     * The country of an international number (digits, "+" and separators are ignored), found by
     * its dialing code; a longer number sharing a code ("1", "7", "44" ...) gives its own country.
     * Null if the number starts with no known dialing code.
     */
    public static CountryPrefixDetails getCountryPhoneIsoByCode(String number) {
        String digits = Validator.numbersOnly(number);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // Dialing codes are 1 to 3 digits long, never start with 0 and none is the prefix of another.
        for (int i = 1; i <= 3 && i <= digits.length() && digits.charAt(0) != '0'; i++) {
            String code = digits.substring(0, i);
            String iso = util.getRegionCodeForCountryCode(Integer.parseInt(code));
            if (!"ZZ".equals(iso)) {
                try {
                    String region = util.getRegionCodeForNumber(util.parse("+" + digits, null));
                    if (region != null) iso = region;
                } catch (NumberParseException e) {
                    // too short for more than the main country of the code
                }
                return new CountryPrefixDetails(iso, code);
            }
        }
        return null;
    }

    /**
     * The dialing code of a country given by its ISO code in any case, "" if unknown.
     */
    public static String getCountryPhoneCode(String iso) {
        int code = iso == null ? 0 : PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
        return code == 0 ? "" : String.valueOf(code);
    }
}
