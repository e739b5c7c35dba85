/*
 * Walks every page of the in-app purchases that the billing service reports as owned, asks the
 * server to check each signed purchase, and consumes the ones the server accepts. Each
 * getPurchases result carries a continuation token that chains to the next page, and the loop
 * stops once no token comes back. A non-zero result code from getPurchases logs the error and ends
 * the operation with null, while a failed consume throws DataException. The operation always
 * returns null, so its only effect is the consumption on the billing side.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;
import com.splunk.mint.Mint;

import java.util.ArrayList;

public class CheckGoogleWalletPendingPayments extends GoogleWalletOperation {

	public static int OPCODE;

	public static final String SKU = "sku";

	public static final String URL_TELECOMAX_METHOD = "GoogWalInPurchaseCheck";

	@SuppressWarnings("unused")
	public class Response extends GenericDroidResponse {

		String pay;
		float sum;

	}

	@Override
	protected Bundle executeGW(Context context, Request request)
			throws DataException, RemoteException, ConnectionException,
			CustomRequestException {

		String continuationToken = null;
		do {

			// Uses version 3 of the billing API and the "inapp" type; a null token asks for the
			// first page.
			Bundle ownedItems = billingService.getPurchases(3,
					getPackageName(context), "inapp", continuationToken);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response != 0) {
				DataException ex = new DataException(String.format(
						"Can not get purchases. Response code %d", response));
				L.e(ex);
				Mint.logException(ex);
				return null;
			}

			ArrayList<String> ownedSkus = ownedItems
					.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

			ArrayList<String> signatureList = ownedItems
					.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			continuationToken = ownedItems
					.getString("INAPP_CONTINUATION_TOKEN");

			// The two lists are read by the same index, so the signature at i belongs to the
			// purchase data at i.
			if (ownedSkus != null && signatureList != null) {
				for (int i = 0; i < ownedSkus.size(); ++i) {
					String purchaseData = ownedSkus.get(i);

					OwnedPurchase owned = (OwnedPurchase) jsonMarshaller()
							.fromJson(purchaseData, OwnedPurchase.class);
					// Keeps the raw JSON string, because that string is what the server receives,
					// Base64 encoded with default flags.
					owned.data = purchaseData;
					owned.signature = signatureList.get(i);

					Response provideData;
					// An unsigned purchase gets a locally built response with code 0 instead of a
					// server call.
					if (Validator.isEmpty(owned.signature)) {
						provideData = new Response();
						provideData.code = 0;
					} else {
						provideData = requestBeldenixCABAPI(
								context,
								Response.class,
								URL_TELECOMAX_METHOD,
								new Object[] {
										Base64.encodeToString(
												owned.data.getBytes(), 0),
										owned.signature });
					}

					if (provideData.isSuccessResponse()) {
						// Uses the purchase token parsed from the JSON; a consume result of 0
						// means success.
						response = billingService.consumePurchase(3,
								getPackageName(context), owned.purchaseToken);
						if (response == 0) {
                            L.d("%d %s %s", response, owned.data, owned.signature);
						} else {
							DataException ex = new DataException(
									String.format("Can not consume purchase %s",
											purchaseData));
							throw ex;
						}
					}

				}

			}
		} while (continuationToken != null);

		return null;
	}

	class OwnedPurchase {
		String purchaseToken;
		String data;
		String signature;
	}

}
