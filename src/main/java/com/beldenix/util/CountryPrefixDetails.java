/*
 * Pairs a country ISO code with its phone prefix. The constructor and setISO turn null into an
 * empty string, so isEmpty is true only when both parts are empty.
 */
package com.beldenix.util;

public class CountryPrefixDetails {
    String iso, phoneCode;

    public CountryPrefixDetails(String iso, String phoneCode) {
        if (phoneCode == null) phoneCode = "";
        if (iso == null) iso = "";
        this.iso = iso;
        this.phoneCode = phoneCode;
    }

    public boolean isEmpty() {
        return iso.length() == 0 && phoneCode.length() == 0;
    }


    public String getISO() {
        return iso;
    }

    public void setISO(String iso) {
        if (iso == null) iso = "";
        this.iso = iso;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        // Unlike setISO, this setter stores a null value as given, with no conversion to an empty
        // string.
        this.phoneCode = phoneCode;
    }

}
