/*
 * String.valueOf turns a null message into the text null before it reaches Log.e.
 */
package com.tallano.location.toolkit.util;

import android.util.Log;

/** The SDK's log (toolkit.utils callers use this one too). */
public class Logger {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
