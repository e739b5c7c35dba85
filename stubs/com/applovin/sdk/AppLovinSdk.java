// Stand-in for the AppLovin ads SDK: initialises, never shows an ad.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }
}
