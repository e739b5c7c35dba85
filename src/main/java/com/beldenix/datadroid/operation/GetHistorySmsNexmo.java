/*
 * Loads SMS history for a date range from the account API and caches it for getCached(). The
 * request carries the range as two epoch-millisecond longs. These are formatted as GMT
 * "yyyy-MM-dd" day strings before sending. Ranges longer than 62 days are never sent; an empty
 * history is cached instead. execute always returns null.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class GetHistorySmsNexmo extends BeldenixOperation {

  public static int OPCODE;

  public static final String LIST = "LIST";

  public static final String DATE_FROM = "DATE_FROM";
  public static final String DATE_TO = "DATE_TO";

  public static final String TELECOMAX_METHOD = "getHistorySmsNexmo";

  public static class NexmoHistoryEntry implements Serializable {
    public String msg;
    public String date_start;
    public Float cost_full_sms;
    public int count_sms;
    public String[] status_deliver;
    public int[] status;
    public int http_code;
    public int int_id;
    public String to_number;
  }
  class NexmoHistoryResponse extends BeldenixOperation.GenericSmsServiceResponse {
    /**
     * Starts empty, so the placeholder cached for an over-long range reads back as no entries.
     */
    ArrayList<NexmoHistoryEntry> list = new ArrayList<NexmoHistoryEntry>();
  }

  /**
   * Per-instance formatter whose zone is set to GMT before use, so day boundaries follow GMT
   * rather than the device zone.
   */
  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  TimeZone gmt = TimeZone.getTimeZone("GMT");

  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
    L.d(TELECOMAX_METHOD);

    Date from = new Date(request.getLong(DATE_FROM));
    Date to = new Date(request.getLong(DATE_TO));

    sdf.setTimeZone(gmt);
    // Absolute difference, so a reversed range where to precedes from is measured the same way.
    long timeDifference = Math.abs(to.getTime() - from.getTime());
    long timePeriod2 = TimeUnit.DAYS.toMillis(62);
    // Equivalent to timeDifference > 62 days, so exactly 62 days is still accepted. Example: from
    // day 0 to day 62 at the same time of day passes, while one millisecond more is refused.
    if (!(timeDifference < timePeriod2) && !(timeDifference == timePeriod2)) {
      // A longer period is refused: the history shows no entries.
      setResponseCache(context, new NexmoHistoryResponse());
      return null;
    }

    // Both bounds are sent as day strings, so time of day is dropped; the response lands in the
    // cache that getCached() reads.
    NexmoHistoryResponse response = requestAndCacheBeldenixCABAPI(context, NexmoHistoryResponse.class, TELECOMAX_METHOD, sdf.format(from), sdf.format(to));
    return null;
  }

  public static ArrayList<NexmoHistoryEntry> getCached(Context context) {
    // Returns whichever list was cached last, from the server or from the empty placeholder.
    NexmoHistoryResponse response = getCachedResponseNoNulls(context, NexmoHistoryResponse.class);
    return response.list;
  }

}
