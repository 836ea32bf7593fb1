/*
 * Returns the Context's package name, the same value AppKeyUtils.getAppId gives.
 */
package com.tallano.location.toolkit.utils;

import android.content.Context;

public class PackageUtils {
    public static String getPackageId(Context context) {
        return context.getPackageName();
    }
}
