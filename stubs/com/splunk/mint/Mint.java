// Stand-in for the Splunk Mint crash reporter: logs what it gets.
package com.splunk.mint;

import android.util.Log;

public class Mint {
    public static void logException(Exception exception) {
        Log.e("Mint", "logException", exception);
    }
}
