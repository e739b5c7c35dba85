/*
 * Downloads the account's registered caller IDs, phone numbers with a confirmation flag, and
 * caches them as a map. execute refreshes the cache but tolerates a connection failure when an
 * older cache exists. cachedCallerIds reads the map, and getAllSimCardsCached reads it as a list
 * sorted by number. Push data for this operation also fires OnDidsUpdateEvent after the base
 * handling.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.logging.L;
import com.beldenix.util.CountryCodeUtil;
import com.beldenix.util.Validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class GetListDroidCallerId extends BeldenixOperation {

  public static int OPCODE;

  public static final String URL_TELECOMAX_METHOD = "getListDroidCallerId";
  public class Response extends BeldenixOperation.GenericDroidResponse {
    HashMap<String, CallerId> callerids;
  }

  public static class CallerId implements Serializable {
    Long id;
    String callerid;
    String date_update;
    String confirm;

    public Long getId() {
      return id;
    }

    public String getPhoneNumber() {
      // Never returns null; a missing or empty callerid becomes "".
      return Validator.isEmpty(callerid) ? "" : callerid;
    }

    private String countryCode;
    /**
     * Computed on first use from the number's calling code and then kept; a later
     * setUnregisteredPhoneNumber does not recompute it.
     */
    public String getCountryCode() {
      if(countryCode == null)
        countryCode = CountryCodeUtil.getCountryPhoneIsoByCode(getPhoneNumber()).getISO().toUpperCase();
      return countryCode;
    }

    public boolean isConfirmed() {
      // Converts the server's confirm text to a boolean through the shared yes/no helper.
      return asYesNoFlag(confirm);
    }

    /**
     * Nulling id sets this entry apart from server entries, which carry an id; getId() then
     * returns null.
     */
    public void setUnregisteredPhoneNumber(String phoneNumber) {
      this.id = null;
      this.callerid = phoneNumber;
    }
  }

  public static HashMap<String, CallerId> cachedCallerIds(Context context) {
    Response response =
      (Response) getCachedResponse(context, Response.class);
    // A missing cache yields an empty map rather than null.
    return response == null
      ? new LinkedHashMap<String, CallerId>() : response.callerids;
  }

  public static List<CallerId> getAllSimCardsCached(Context context) {
    List<CallerId> simCards = new ArrayList<>();
    HashMap<String, CallerId> callerIds = cachedCallerIds(context);
    simCards.addAll(callerIds.values());
    // Case-insensitive order by number; entries without a number sort first as "".
    Collections.sort(simCards, new Comparator<CallerId>() {
      public int compare(CallerId o1, CallerId o2) {
        return o1.getPhoneNumber().compareToIgnoreCase(o2.getPhoneNumber());
      }
    });
    return simCards;
  }

  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
    L.d("%s start", URL_TELECOMAX_METHOD);
    // Read before the refresh so a failed request can fall back to whatever was cached earlier.
    Response callerids = getCachedResponse(context, Response.class);
    try {
      // Sends the single argument "yes"; a successful response replaces the cache.
      requestAndCacheBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, "yes");
      L.d("%s result", URL_TELECOMAX_METHOD);
    } catch (ConnectionException e) {
      // Rethrows only when no earlier cache exists; otherwise callers keep the stale map. Other
      // exception types always propagate.
      if (callerids == null)
        throw e;
    }
    return null;
  }

  @Override
  protected void onPushData(Context context, String message) {
    super.onPushData(context, message);
    fireGlobalEvent(new OnDidsUpdateEvent());
  }

}
