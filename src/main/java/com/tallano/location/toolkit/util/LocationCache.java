/*
 * Both values go into the same preferences file that PrivacyUtils and DeviceIdUtils use. They are
 * stored as key + .lastLocation and key + .lastLocationId, and apply() makes them readable at once
 * while the disk write happens in the background.
 */
package com.tallano.location.toolkit.util;

import android.content.Context;

/** Keeps the last location delivered (and its request id) in the SDK's preferences, under key. */
public class LocationCache {
    public static void cacheLastWzlocation(String json, String locationId, Context context, String key) {
        context.getSharedPreferences("com.tallano.location", Context.MODE_PRIVATE).edit()
                .putString(key + ".lastLocation", json)
                .putString(key + ".lastLocationId", locationId)
                .apply();
    }
}
