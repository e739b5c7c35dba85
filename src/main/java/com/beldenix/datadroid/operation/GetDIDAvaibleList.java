/*
 * Requests the numbers available for purchase for a site, country, area and one DID feature, and
 * caches the parsed response. It then runs the shopping-cart DID request in the same execution, so
 * cart state is refreshed with the list. getDIDs reads the cached list back. BuyDid adapts each
 * listed entry to the DID type, adding document and discount data, and fixes values that only
 * owned numbers have.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.logging.L;

import java.util.ArrayList;
import java.util.HashMap;

public class GetDIDAvaibleList extends BeldenixOperation {
    public static final String AREA_CODE = "areaCode";
    public static final String COUNTRY_ID = "countryId";
    public static final String FEATURE = "feature";

    public static int OPCODE;

    protected static final String URL_TELECOMAX_METHOD = "getDIDAvaibleList";

    public static ArrayList<BuyDid> getDIDs(final Context ctx) {
        // The cached response is read with no country, area or feature argument, so it holds
        // whatever the most recent execute stored.
        Response res = getCachedResponse(ctx, Response.class);
        if (res == null) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(res.dids.values());
        }
    }

    @Override
    public Bundle execute(Context ctx, Request request) throws ConnectionException, DataException, CustomRequestException {

        L.d("%s start", URL_TELECOMAX_METHOD);

        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // a missing one, before any request is made.
        DID.Feature feature = DID.Feature.valueOf(request.getString(FEATURE));
        requestAndCacheBeldenixCABAPI(ctx,
                                        Response.class,
                URL_TELECOMAX_METHOD,
                getSiteId(ctx),
                request.getString(COUNTRY_ID),
                request.getString(AREA_CODE),
                yesNo(feature == DID.Feature.VOICE),
                yesNo(feature == DID.Feature.SMS),
                yesNo(feature == DID.Feature.FAX),
                yesNo(feature == DID.Feature.TOLLFREE));

        //Update shopping cart
        executeEnclosed(ctx, BeldenixRequestFactory.getDIDsFromShoppingCart());

        L.d("%s result", URL_TELECOMAX_METHOD);
        return null;
    }

    class Response extends GenericService2Response {
        HashMap<String, BuyDid> dids;

        @Override
        protected String prepareParseBody(String responseBody) {

            // The bare map of DIDs is wrapped as {"dids": body}. Empty or "false" bodies become
            // {}, so "nothing available" parses as an empty map rather than a failure.
            return "{\"dids\":" +
                    (TextUtils.isEmpty(responseBody) ||
                    responseBody.toLowerCase().equals("false") ?
                    "{}" : responseBody) +
                    "}";
        }

        @Override
        protected boolean isSuccessResponse() {
            return dids != null;
        }

    }

    public class BuyDid extends DID {
        String didid;
        String area_code;
        String nead_documents;
        float curs;
        HashMap<Integer, Discount> discount;
        String description;

        @Override
        public String getId() {
            return didid;
        }

        public boolean requireDocs() {
            return asYesNoFlag(nead_documents);
        }

        public HashMap<Integer, Discount> getDiscounts() {
            return discount;
        }

        @Override
        public String getNumber() {
            if (did == null) {
                return "";
            }
            // All characters other than digits and x/X are removed before "+" is prepended. For
            // example, "1 (555) 010-0000" becomes "+15550100000". A null did gives "".
            return "+" + did.replaceAll("[^0-9xX]","");
        }

        @Override
        public boolean isEnouthBalanceToBuy(Context context) {
            // The cached balance must be strictly greater than the setup rate plus the fixed rate.
            // For example, a balance of 10 against rates of 3 and 7 is not enough.
            return GetBalance.cached(context)> setuprateusd + fixrateusd;
        }

        @Override
        public String getCountry() {
            return country_id;
        }

        @Override
        public String getArea() {
            return area_code;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String getActivationDate(Context context) {
            // The remaining overrides return constant null or false, and no field of the listing
            // feeds them.
            return null;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public boolean isXXX() {
            return false;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getSmsRate() {
            return null;
        }

        public class Discount {
            int months;
            int percent;
            float total_pay;
            float full_sum;
            float discount;

            public int getMonths() {
                return months;
            }

            public int getPercent() {
                return percent;
            }

            public float getDiscount() {
                return discount;
            }
        }
    }
}
