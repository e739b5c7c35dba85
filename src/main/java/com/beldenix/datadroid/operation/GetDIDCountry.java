/*
 * Fetches the countries where DIDs can be bought for the current site and caches the parsed
 * response. The static readers hasCountries, getCountries and byDid read that cache, so they see
 * data only after execute has run. Without it they report false, an empty list or null.
 * CountryEntry exposes the ISO codes, the dialing prefix and yes/no feature flags for each
 * country.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.logging.L;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Retrieves and caches the countries in which DIDs are available.
 */
public class GetDIDCountry extends BeldenixOperation {
    public static final String ID = "id";
    public static int OPCODE;

    protected static final String URL_TELECOMAX_METHOD = "getDIDCountry";

    public static boolean hasCountries(final Context ctx) {
        return hasCachedResponse(ctx, CountriesResponse.class);
    }

    /**
     * Scans the cached entries in turn and returns the first whose id equals the DID's country_id.
     * It returns null when there is no match or no cache, and did.country_id must not be null.
     */
    public static CountryEntry byDid(final Context ctx, DID did) {
        for (CountryEntry e : getCountries(ctx)) {
            if (did.country_id.equals(e.getCountryId())) {
                return e;
            }
        }
        return null;
    }

    public static ArrayList<CountryEntry> getCountries(final Context ctx) {
        CountriesResponse res = getCachedResponse(ctx, CountriesResponse.class);
        if (res == null) {
            return new ArrayList<>();
        } else {
            // The list follows HashMap iteration order, not the server's order.
            return new ArrayList<>(res.countries.values());
        }
    }

    @Override
    public Bundle execute(Context ctx, Request request) throws ConnectionException, DataException, CustomRequestException {

        L.d("%s start", URL_TELECOMAX_METHOD);

        requestAndCacheBeldenixCABAPI(ctx,
                                        CountriesResponse.class,
                URL_TELECOMAX_METHOD,
                getSiteId(ctx));

        L.d("%s result", URL_TELECOMAX_METHOD);
        return null;
    }

    class CountriesResponse extends GenericService2Response {
        HashMap<String, CountryEntry> countries;

        @Override
        protected String prepareParseBody(String responseBody) {

            // The body is wrapped as {"countries": body} with no substitution. Unlike the area and
            // DID-list parsers, an empty or "false" body is not replaced with {}.
            return "{\"countries\":" + responseBody + "}";
        }

        @Override
        protected boolean isSuccessResponse() {
            // Success means only that the countries map parsed to a non-null value.
            return countries != null;
        }
    }

    public class CountryEntry {
        String id;
        String countryname;
        String countrycode;
        String countryprefix;
        /**
         * It is a Long, so an absent numeric ISO code stays null instead of becoming 0.
         */
        Long country_code_iso_3166_numeric;
        String country_code_iso_3166_alpha2;
        String country_code_iso_3166_alpha3;
        String is_country;

        String MCC;
        String voice;
        String sms;
        String fax;
        String tollfree;

        public String getPrefix() {
            return countryprefix;
        }

        public String getCountryId() {
            return id;
        }

        public String getCountryIso() {
            return country_code_iso_3166_alpha2;
        }

        public String getCountryCode() {
            return countrycode;
        }

        public Long getCountryIsoNumber() {
            return country_code_iso_3166_numeric;
        }

        public String getName() {
            return countryname;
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

        /**
         * A null feature gives false. Each feature is tested only against its own yes/no flag,
         * which mirrors CountryArea.hasFeature.
         */
        public boolean hasFeature(DID.Feature feature) {
            return ((feature == DID.Feature.FAX && hasFAX()) ||
                    (feature == DID.Feature.VOICE && hasVoice()) ||
                    (feature == DID.Feature.TOLLFREE && hasTollFree()) ||
                    (feature == DID.Feature.SMS && hasSMS()));
        }
    }
}
