/*
 * Static helpers that clamp or range-check an int, and one that appends device and mode query
 * parameters to a positioning URL.
 */
package com.tallano.location.toolkit.util;

import android.text.TextUtils;

import com.tallano.location.toolkit.model.ClientInfo;
import com.tallano.location.toolkit.model.LocationOptions;

public class ParamUtils {
    /** value held within [min, max] */
    public static int getValidValue(int value, int min, int max) {
        // Clamps the value: (15, 0, 10) gives 10 and (-3, 0, 10) gives 0; when min exceeds max the
        // result is always min.
        return Math.max(min, Math.min(max, value));
    }

    public static boolean isValidValue(int value, int min, int max) {
        // Both bounds are inclusive, so (10, 0, 10) is valid.
        return value >= min && value <= max;
    }

    /** Adds the device and the location mode to a positioning address. */
    public static String getUrl(String url, LocationOptions options, ClientInfo clientInfo) {
        StringBuilder sb = new StringBuilder(url);
        // Uses & when url already has a query. With device id d1 and no query, the result ends in
        // ?device_id=d1&mode= followed by the enum constant's name.
        String sep = url.contains("?") ? "&" : "?";
        if (clientInfo != null && !TextUtils.isEmpty(clientInfo.deviceId)) {
            sb.append(sep).append("device_id=").append(clientInfo.deviceId);
            sep = "&";
        }
        if (options != null && options.locationMode != null) {
            sb.append(sep).append("mode=").append(options.locationMode.name());
        }
        return sb.toString();
    }
}
