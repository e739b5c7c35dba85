/*
 * Builds the name-sorted list of countries offered for phone numbers, each with ISO code, name and
 * calling code, and returns it as a Parcelable list under LIST. It also sets the shared
 * libphonenumber instance that isReady() checks. Entries come from two string-array resources. The
 * first holds "ISO,code" pairs named via the device locale. The second holds "iso,name,code"
 * triples with explicit names.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.classic.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class GetLibPhoneNumberSupportedCodes extends BeldenixOperation {

  public static int OPCODE;

  public static final String LIST = "LIST";

  /**
   * True once execute has run in this process, since phoneUtils is only assigned there.
   */
  public static boolean isReady() {
    return phoneUtils != null;
  }
  static PhoneNumberUtil phoneUtils;

  public static class CountryInfo implements Parcelable, Comparable<CountryInfo> {

    String iso;
    String name;
    Integer code;

    public CountryInfo(String iso, String name, Integer code) {
      this.iso = iso;
      this.name = name;
      this.code = code;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one side requires
     * changing the other.
     */
    private CountryInfo(Parcel in) {
      this.iso = in.readString();
      this.name = in.readString();
      this.code = in.readInt();
    }

    public String getIso() {
      return iso;
    }

    public String getName() {
      return name;
    }

    public Integer getCode() {
      return code;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.iso);
      dest.writeString(this.name);
      dest.writeInt(this.code);
    }

    public static final Parcelable.Creator<CountryInfo> CREATOR = new Parcelable.Creator<CountryInfo>() {
      public CountryInfo createFromParcel(Parcel in) {
        return new CountryInfo(in);
      }
      public CountryInfo[] newArray(int size) {
        return new CountryInfo[size];
      }
    };

    /**
     * Orders by name using String.compareTo, which is case-sensitive and not locale-aware.
     */
    public int compareTo(CountryInfo another) {
      return name.compareTo(another.name);
    }
  }

  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {

    ArrayList<CountryInfo> list = new ArrayList<>();

    // initializing Google's phone number engine - libphonenumber
    phoneUtils = PhoneNumberUtil.getInstance();

    String[] supportedCountries = context.getResources().getStringArray(R.array.supported_country_codes);
    for (String supportedCountry : supportedCountries) {
      // Example: "DE,49" gives ISO "DE" and code 49; entries without a comma are skipped.
      String[] supportedList = supportedCountry.split(",", 2);
      if (supportedList.length >= 2) {
        Integer code = Integer.parseInt(supportedList[1]);
        // The display name is in the device's default language, so list order can differ between
        // devices.
        String name = new Locale("", supportedList[0]).getDisplayName();
        // An unknown country comes back as its own code, so such entries are dropped.
        if (!supportedList[0].equals(name))
          list.add(new CountryInfo(supportedList[0], name, code));
      }
    }

    String[] supportedMoreCountries = context.getResources().getStringArray(R.array.more_country_codes);
    for (String supportedCountry : supportedMoreCountries) {
      // Example: "ab,Name,123" gives ISO "AB", name "Name" and code 123; entries with fewer than
      // three parts are skipped.
      String[] supportedList = supportedCountry.split(",", 3);
      if (supportedList.length == 3) {
        String name = supportedList[1];
        String iso = supportedList[0].toUpperCase();
        int code = Integer.parseInt(supportedList[2]);
        list.add(new CountryInfo(iso, name, code));
      }
    }

    // Sorting happens after both sources are merged, so entries from the two arrays interleave by
    // name; duplicates between them are kept.
    Collections.sort(list);

    Bundle result = new Bundle();
    result.putParcelableArrayList(LIST, list);
    return result;
  }


}
