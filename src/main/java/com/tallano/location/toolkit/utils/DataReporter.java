/*
 * Holds the Context it is constructed with in a private final field and exposes no methods.
 */
package com.tallano.location.toolkit.utils;

import android.content.Context;

/** Reporting context of the service; reports themselves go through ClientMessenger.sendLocationToServer. */
public class DataReporter {
    private final Context context;

    public DataReporter(Context context) {
        this.context = context;
    }
}
