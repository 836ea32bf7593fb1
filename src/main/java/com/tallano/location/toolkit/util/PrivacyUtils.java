/*
 * Stores and reads one boolean in the SDK's shared preferences file. It reads false until
 * setIsAgree(true) has run, and apply() makes a new value visible at once while the disk write
 * happens later.
 */
package com.tallano.location.toolkit.util;

import android.content.Context;

/** Whether the user agreed to the privacy statement; nothing is sent for positioning until then. */
public class PrivacyUtils {
    private static final String KEY = "privacy_agreed";

    public static boolean getIsAgree(Context context) {
        return context.getSharedPreferences("com.tallano.location", Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void setIsAgree(Context context, boolean agree) {
        context.getSharedPreferences("com.tallano.location", Context.MODE_PRIVATE).edit().putBoolean(KEY, agree).apply();
    }
}
