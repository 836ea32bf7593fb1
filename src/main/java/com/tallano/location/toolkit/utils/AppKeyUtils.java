/*
 * Reads the app key from the package's manifest meta-data and reports the package name as the app
 * id.
 */
package com.tallano.location.toolkit.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** The app key is the manifest meta-data com.tallano.location.appkey; "" when absent. */
public class AppKeyUtils {
    public static String checkAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data at all, which also ends
            // in the empty string.
            if (info.metaData != null) {
                Object key = info.metaData.get("com.tallano.location.appkey");
                if (key != null) {
                    // A meta-data value may be held in the Bundle as a number or boolean; toString
                    // gives its text form.
                    return key.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
