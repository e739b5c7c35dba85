/*
 * Reads the installed package's version name and version code from the PackageManager and caches
 * each in a static field after the first successful lookup, so later calls skip the system query.
 * The enum's five constants sit alongside these lookups but are not used by them.
 */
package com.beldenix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.beldenix.logging.L;

public enum ApplicationBuildVersion {

    LATEST,
    DEPRECATED,
    OLD,
    UNSUPPORTED,
    UNKNOWN;

    public static final String UNKNOWN_VERSION = "unknown";

    private final static String TAG = "ApplicationBuildVersion";

    /**
     * Cached version name. It stays null until a lookup succeeds, so a call with a null context or
     * a failed lookup is tried again on the next call.
     */
    private static String applicationVersion = null;

    /**
     * Cached version code, where zero means not yet read; a package whose version code really is
     * zero is queried again on every call.
     */
    private static int applicationVersionCode = 0;

    public static String getVersionName(Context applicationContext)
    {
        if(applicationVersion != null)
        {
            return applicationVersion;
        }
        if(applicationContext == null)
        {
            return UNKNOWN_VERSION;
        }
        try
        {
            applicationVersion = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            L.log(Log.ERROR, TAG, "getVersion", e);
            return UNKNOWN_VERSION;
        }
        return applicationVersion;
    }

    public static int getVersionCode(Context applicationContext)
    {
        if(applicationVersionCode != 0)
        {
            return applicationVersionCode;
        }
        // With no cached value and no context, this returns 0, the same value that marks "not yet
        // read".
        if(applicationContext == null)
        {
            return applicationVersionCode;
        }
        try
        {
            applicationVersionCode = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            L.log(Log.ERROR, TAG, "getVersion", e);
            return applicationVersionCode;
        }
        return applicationVersionCode;
    }
}
