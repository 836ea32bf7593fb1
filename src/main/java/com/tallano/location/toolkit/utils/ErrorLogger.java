/*
 * Logs a throwable's full stack trace through Logger.e under the tag TAG_ERROR. The
 * uncaught-exception handler does only that and passes the throwable nowhere else.
 */
package com.tallano.location.toolkit.utils;

import android.util.Log;

import com.tallano.location.toolkit.util.Logger;

/** Logs the SDK's swallowed and uncaught exceptions. */
public class ErrorLogger {
    public static final Thread.UncaughtExceptionHandler EXCEPTION_HANDLER =
            (thread, e) -> writeException2File(e);

    public static void writeException2File(Throwable e) {
        Logger.e("TAG_ERROR", Log.getStackTraceString(e));
    }
}
