/*
 * Obtains the payment form for a top-up and caches it for cached(). execute first runs the payment
 * URL request built from the request's "request" and "amount" values. It then calls getPaymentForm
 * with whatever checkout ID GetLatestCheckOutId has cached at that moment.
 * PaymentForm.getPostRequest turns the form into an HTTP POST with URL-encoded fields.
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

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetPaymentForm extends BeldenixOperation {

  public static int OPCODE;

  public static final String URL_TELECOMAX_METHOD = "getPaymentForm";

  public class PaymentForm {
    public String FormAction;
    public Double Summ;
    public Integer payId;
    public HashMap<String, String> Fields;
    public String UserContent;
    public String encoding;
    /**
     * Returns null when UserContent is set, when FormAction is not a valid URI, or when the
     * encoding is unsupported, so callers must handle null.
     */
    public HttpPost getPostRequest() {
      if (UserContent != null) {
        return null;
      }
      HttpPost post = new HttpPost();
      try {
        post.setURI(new URI(FormAction));
      } catch (URISyntaxException e) {
        L.e(e);
        return null;
      }

      List<BasicNameValuePair> formParams = new ArrayList<>();
      if (Fields != null) {
        // Iterates a HashMap, so the field order in the body is not fixed.
        for (String key : Fields.keySet())
          formParams.add(new BasicNameValuePair(key, Fields.get(key)));
      }
      try {
        // Without an explicit encoding the entity uses the HTTP library's default charset.
        if (encoding != null)
          post.setEntity(new UrlEncodedFormEntity(formParams, encoding));
        else post.setEntity(new UrlEncodedFormEntity(formParams));
      } catch (UnsupportedEncodingException e) {
        L.e(e);
        return null;
      }
      return post;
    }
  }
  public class Response extends BeldenixOperation.GenericService2Response {
    PaymentForm form;
  }

  public static PaymentForm cached(Context context) {
    Response response =
      (Response) getCachedResponse(context, Response.class);
    // Null when nothing is cached or when the cached response carried no form.
    return response == null || response.form == null
      ? null : response.form;
  }

  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
    L.d("%s start", URL_TELECOMAX_METHOD);

    // Runs before the form request, whose checkout ID is read from the cache only afterwards.
    executeEnclosed(context, BeldenixRequestFactory.getPaymentUrl(request.getString("request"), request.getDouble("amount")));

    // A null cached checkout ID is passed through unchanged; the form is kept only in the cache
    // and execute returns null.
    requestAndCacheBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, GetLatestCheckOutId.cached(context));
    L.d("%s result", URL_TELECOMAX_METHOD);
    return null;
  }

}
