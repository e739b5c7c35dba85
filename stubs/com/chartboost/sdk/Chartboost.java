// Stand-in for the Chartboost ads SDK: starts, never shows an ad.
package com.chartboost.sdk;

import android.content.Context;

public class Chartboost {
    public static void startWithAppId(Context context, String appId, String appSignature) {
    }

    public static void setCustomId(String customId) {
    }
}
