/*
 * Fetches the areas offered in one country for the current site and stores the parsed response as
 * a JSON preference under a key built from the country id. execute returns null. Callers run it
 * first and then read the stored list with getAreas, which gives an empty list when nothing has
 * been stored for that country. CountryArea turns the yes/no feature strings into booleans for
 * filtering by DID feature.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.logging.L;

import java.util.ArrayList;
import java.util.HashMap;

public class GetDIDArea extends BeldenixOperation {
    public static final String COUNTRY_ID = "countryID";
    public static final String ID = "id";
    public static int OPCODE;

    protected static final String URL_TELECOMAX_METHOD = "getDIDArea";

    /**
     * For example, country id "12" gives the key "CountryAreas.12", so each country is stored
     * separately.
     */
    private static String getKey(String countryid) {
        return String.format("CountryAreas.%s", countryid);
    }

    public static ArrayList<CountryArea> getAreas(final Context ctx, String countryid) {
        AreasResponse res = getJsonPreference(ctx, getKey(countryid), AreasResponse.class);
        if (res == null) {
            return new ArrayList<CountryArea>();
        } else {
            // The list follows HashMap iteration order, not the order the server sent.
            return new ArrayList<>(res.areas.values());
        }
    }

    @Override
    public Bundle execute(Context ctx, Request request) throws ConnectionException, DataException, CustomRequestException {

        L.d("%s start", URL_TELECOMAX_METHOD);

        String countryid = request.getString(COUNTRY_ID);
        AreasResponse res = requestBeldenixCABAPI(ctx,
                                                    AreasResponse.class,
                URL_TELECOMAX_METHOD,
                getSiteId(ctx),
                countryid);

        setJsonPreference(ctx, getKey(countryid), res);

        L.d("%s result", URL_TELECOMAX_METHOD);
        return null;
    }

    private class AreasResponse extends GenericService2Response {
        HashMap<String, CountryArea> areas;

        @Override
        protected String prepareParseBody(String responseBody) {

            // The raw body is a bare map of areas, so it is wrapped as {"areas": body}. An empty
            // body or "false" in any letter case becomes {}, giving an empty map that still counts
            // as success.
            return "{\"areas\":" +
                    (TextUtils.isEmpty(responseBody) ||
                            responseBody.toLowerCase().equals("false") ?
                            "{}" : responseBody) +
                    "}";
        }

        @Override
        protected boolean isSuccessResponse() {
            // Success means only that the wrapped body parsed to a non-null map, and an empty map
            // qualifies.
            return areas != null;
        }
    }

    public class CountryArea {
        String AreaCode;
        String description;
        String voice;
        String sms;
        String fax;
        String tollfree;

        public String getCode() {
            return AreaCode;
        }

        public String getDescription() {
            return description;
        }

        public boolean hasVoice() {
            return asYesNoFlag(voice);
        }

        public boolean hasSMS() {
            return asYesNoFlag(sms);
        }

        public boolean hasFAX() {
            return asYesNoFlag(fax);
        }

        public boolean hasTollFree() {
            return asYesNoFlag(tollfree);
        }

        public boolean hasFeature(DID.Feature feature) {
            // A null or unlisted feature gives false. Each feature is checked only against its own
            // flag.
            return ((feature == DID.Feature.FAX && hasFAX()) ||
                    (feature == DID.Feature.VOICE && hasVoice()) ||
                    (feature == DID.Feature.TOLLFREE && hasTollFree()) ||
                    (feature == DID.Feature.SMS && hasSMS()));
        }
    }
}
