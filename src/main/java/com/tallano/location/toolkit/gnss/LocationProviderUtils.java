/*
 * Reports whether the GPS provider is switched on, and answers false when the location service is
 * missing or the query throws.
 */
package com.tallano.location.toolkit.gnss;

import android.content.Context;
import android.location.LocationManager;

public class LocationProviderUtils {
    public static boolean isGpsProviderEnabled(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }
}
