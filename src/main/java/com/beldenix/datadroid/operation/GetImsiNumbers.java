/*
 * Keeps a mapping from SIM IMSIs to the phone numbers stored for them in the account's user data.
 * execute queries every user-data entry matching "imsi.*" and caches the map with keys unchanged.
 * cached() strips the "imsi." prefix from each key. getNumber() then looks up the current IMSI and
 * produces a '+'-prefixed number.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.util.Validator;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class GetImsiNumbers extends BeldenixOperation {

  public static int OPCODE;

  public class Response extends BeldenixOperation.GenericService2Response {
    public Response(HashMap<String, String> data) {
      this.data = data;
    }
    public HashMap<String, String> data;
  }

  protected static final String IMSI_WILDCARD_PREFIX = "imsi.*";

  /**
   * Drops the trailing '*' from the wildcard, so IMSI "123" becomes key "imsi.123", the form used
   * in user data.
   */
  public static String getImsiKey(String imsi) {
    return IMSI_WILDCARD_PREFIX.substring(0, IMSI_WILDCARD_PREFIX.length() - 1) + imsi;
  }

  public static HashMap<String, String> cached(Context context) {
    // Returns an empty map when nothing is cached; LinkedHashMap keeps the order in which cached
    // keys are iterated.
    HashMap<String, String> imsiNumbers = new LinkedHashMap<>();
    Response response =
      (Response) getCachedResponse(context, Response.class);
    if (response != null && response.data != null) {
      // Length of "imsi.", which is 5, so key "imsi.123" becomes "123".
      int keyStripper = IMSI_WILDCARD_PREFIX.substring(0, IMSI_WILDCARD_PREFIX.length() - 1).length();
      for (String key : response.data.keySet())
        imsiNumbers.put(key.substring(keyStripper), response.data.get(key));
    }
    return imsiNumbers;
  }

  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
    Response response = new Response(queryAccountUserData(context, IMSI_WILDCARD_PREFIX));
    setResponseCache(context, response);
    return null;
  }


  public static String getNumber(Context context, String imsiCurrent) {
    HashMap<String, String> imsiNumbers = cached(context);
    String customId = null;
    if (imsiNumbers.containsKey(imsiCurrent))
      customId = '+' + Validator.numbersOnly(imsiNumbers.get(imsiCurrent));
    if (customId == null)
      customId = "";
    return customId;
  }
}
