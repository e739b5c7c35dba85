/*
 * Fetches price and description details for the in-app product IDs listed in a resource array and
 * caches them in resource order. executeGW first checks billing support, passing 3 and type
 * "inapp". If that succeeds, it queries details in batches of at most 20 IDs and parses each
 * returned JSON entry into an Item. It then stores the ordered list, which cached() reads back
 * later. The returned Bundle is always null, so results are only available through cached().
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.classic.R;
import com.beldenix.logging.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class GetGoogleWalletSKUs extends GoogleWalletOperation {

  public static int OPCODE;

  public class Item {
    public String productId;
    public String price;
    public String description;
  }

  class Response extends BeldenixOperation.GenericService2Response {
    ArrayList<Item> skus;
  }
  /**
   * Returns an empty list when nothing is cached, so a missing cache never yields null; otherwise
   * the cached skus list is returned as stored.
   */
  public static ArrayList<Item> cached(Context context) {
    Response response =
      (Response) getCachedResponse(context, Response.class);
    return response == null
      ? new ArrayList<Item>() : response.skus;
  }

  @Override
  protected Bundle executeGW(Context context, Request request)
      throws DataException, RemoteException, ConnectionException, CustomRequestException {

    // Only a code of 0 continues; any other code skips fetching, leaves any earlier cache
    // untouched and is just logged at the end.
    int responseCode = billingService.isBillingSupported(3, getPackageName(context), "inapp");
    if (responseCode == 0) {

      ArrayList<String> skuList = new ArrayList<>();
      HashMap<String,Item> skuListed = new HashMap<>();

      Collections.addAll(skuList, context.getResources().getStringArray(R.array.google_wallet_items));

      // Batching removes entries from this copy, while skuList keeps the full resource order for
      // the final pass.
      ArrayList<String> skuIterations = (ArrayList<String>) skuList.clone();

      // split by 20
      while (skuIterations.size() > 0) {

      ArrayList<String> skuIteration = new ArrayList<>();
      // Example: 45 IDs are sent as batches of 20, 20 and 5.
      while (skuIteration.size() < 20 && skuIterations.size() > 0)
        skuIteration.add(skuIterations.remove(0));

        Bundle skuDetails = new Bundle();
        skuDetails.putStringArrayList("ITEM_ID_LIST", skuIteration);

        Bundle response = billingService.getSkuDetails(3, getPackageName(context), "inapp", skuDetails);
        responseCode = response.getInt("RESPONSE_CODE");
        // A failed batch is skipped without error; the other batches still contribute items.
        if (responseCode == 0) {

          ArrayList<String> responseList = response.getStringArrayList("DETAILS_LIST");
          for (String item : responseList) {
            Item skuDetail = jsonMarshaller().fromJson(item, Item.class);
            // Keyed by productId, so if the same ID is returned twice the last parsed entry wins.
            skuListed.put(skuDetail.productId, skuDetail);
          }

        }
      }


      // The cache is replaced only when at least one item came back, so a complete failure keeps
      // the previous data.
      if (!skuListed.isEmpty()) {
        Response cachingResponse = new Response();
        cachingResponse.skus = new ArrayList<>();
        // Rebuilds the list in resource-array order; IDs the service did not return are left out.
        for (String sku : skuList)
          if (skuListed.containsKey(sku))
            cachingResponse.skus.add(skuListed.get(sku));
        setResponseCache(context, cachingResponse);
      }

    }
    // Logs the last code seen: the support check's, or the last batch's when batches ran.
    L.d("%s", responseCode);
    return null;
  }
}
