/*
 * Reads the last fix held by the passive provider, which reports fixes obtained for other requests
 * without starting any source of its own. Because no listener is ever registered, stopping has
 * nothing to undo.
 */
package com.tallano.location.toolkit.gnss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** Fixes that other apps obtained, read from the passive provider. */
public class PassiveLocationProvider {
    private final LocationManager locationManager;

    public PassiveLocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Location getPassiveLastLocation() {
        // Returns null when there is no location service or no fix, or when the call throws, for
        // example a SecurityException when location permission is missing.
        try {
            return locationManager != null ? locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Nothing is requested from the passive provider, so there is nothing to remove. */
    public void stopListening() {
    }
}
