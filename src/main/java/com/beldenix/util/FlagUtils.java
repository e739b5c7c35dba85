/*
 * Loads a country flag drawable by building the resource name "ic_country_" plus the ISO code in
 * lower case. If the lookup or load throws, it returns the ic_country_unknown drawable instead and
 * logs the miss.
 */
package com.beldenix.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.beldenix.logging.L;

public class FlagUtils {

    public static final String UNKNOWN = "unknown";

    public static Drawable getFlagDrawable(Context context, String countryISO) {
        Drawable icon = null;
        try {
            // getIdentifier returns 0 for an unknown name and getDrawable then throws, which sends
            // a missing flag to the fallback; a null countryISO throws here and lands there too.
            icon = context.getResources().getDrawable(
                    context.getResources().getIdentifier("ic_country_" + countryISO.toLowerCase(), "drawable",
                            context.getPackageName()));

        } catch (Exception e) {
            icon = context.getResources().getDrawable(
                    context.getResources().getIdentifier("ic_country_unknown", "drawable", context.getPackageName()));
            L.d("flag not found " + countryISO);
        }
        return icon;
    }

}
