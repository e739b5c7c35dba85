/*
 * Asks the Google Play billing service for a purchase intent for the SKU named in the request and
 * returns the service's bundle unchanged.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

public class GetGooglePaymentIntent extends GoogleWalletOperation {

    public static int OPCODE;
    public static final String SKU = "sku";

    @Override
    protected Bundle executeGW(Context mService, Request request) throws DataException, RemoteException, ConnectionException, CustomRequestException {
        // Arguments follow the Play Billing getBuyIntent order: API version 3, package name, SKU,
        // item type inapp, and the account user id as developer payload.
        return billingService.getBuyIntent(3, getPackageName(mService), request.getString(SKU), "inapp", getAccountUserId(mService));
    }

}
