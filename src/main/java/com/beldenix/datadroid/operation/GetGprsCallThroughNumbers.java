/*
 * Asks the account API which DIDs may be used to call a given number over data from the current
 * SIM, and returns them under DIDS. It first resolves this SIM's own number from the cached IMSI
 * mapping. If that number is missing from the cached caller IDs, it runs the caller-ID update
 * request. Only then does it send the request with the operator's MCC+MNC. A response without
 * allowed_dids becomes a DataException carrying the server's description.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;

import java.util.HashMap;

public class GetGprsCallThroughNumbers extends BeldenixOperation {

  public static int OPCODE;

  public static final String PHONE_NUMBER = "phoneNumber";
  public static final String DIDS = "dids";

  public static final String URL_TELECOMAX_METHOD = "CallThrueGPRS";
  public class Response extends BeldenixOperation.GenericDroidResponse {
    String id_request;
    String[] allowed_dids;

    @Override
    protected boolean isSuccessResponse() {
      // A response counts as successful only when allowed_dids was present.
      return allowed_dids != null;
    }
  }

  public class Gate {
    public String did;
    public String mnc;
    public String type_number;
  }

  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
    L.d("%s start", URL_TELECOMAX_METHOD);

    String number = request.getString(PHONE_NUMBER);

    // customId is the number stored for this IMSI with a leading '+', or an empty string when none
    // is cached.
    String imsi = getCurrentImsi(context);
    String customId = GetImsiNumbers.getNumber(context, imsi);
    String mncOper = getCurrentOperatorMccMnc(context);
    // MCC 310 is sent as 316
    if (mncOper.startsWith("310"))
      mncOper = "316" + mncOper.substring(3);

    HashMap<String, GetListDroidCallerId.CallerId> callerIds = GetListDroidCallerId.cachedCallerIds(context);
    // The lookup uses the digits-only form of customId; a miss runs the caller-ID update before
    // the call-through request is sent.
    if (!callerIds.containsKey(Validator.numbersOnly(customId)))
      executeEnclosed(context, BeldenixRequestFactory.updateDroidCallerId(customId));

    // Arguments go in the order own number, destination number, operator code; the response is
    // also cached.
    Response response = requestAndCacheBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, customId, number, mncOper);

    if (!response.isSuccessResponse()) {
      throw new DataException(response.desc);
    }

    Bundle result = new Bundle();
    // DIDS is always put as a non-null array, empty when no DIDs are available.
    if (response == null || response.allowed_dids == null)
      result.putStringArray(DIDS, new String[]{});
    else result.putStringArray(DIDS, response.allowed_dids);

    L.d("%s result", URL_TELECOMAX_METHOD);
    return result;
  }

}
