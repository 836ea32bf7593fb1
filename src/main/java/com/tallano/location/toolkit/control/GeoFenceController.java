/*
 * Follows the shared service-controller flow: each tick's observations go straight to
 * requestPosition. Each parsed result is handed to the GeoFenceManager singleton, which compares
 * it with the stored fences and reports crossings.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.os.Looper;

import com.tallano.location.toolkit.model.LocationResult;
import com.tallano.location.toolkit.model.Observations;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.Vector;

/** Service mode 2: locates through the trace address and checks each position against the fences. */
public class GeoFenceController extends BaseServiceController {

    public GeoFenceController(Context context, Looper looper) {
        super(context, looper);
        // Calling init here again is harmless: it rebuilds the database only when none exists or
        // the application context differs, so fence states survive.
        GeoFenceManager.getInstance().init(context);
    }

    @Override
    protected void handleObservations(Vector<WifiNetwork> wifiNetworks, Observations observations) {
        requestPosition(observations);
    }

    @Override
    protected boolean handleResult(LocationResult wzLocationResult) {
        GeoFenceManager.getInstance().checkLocation(wzLocationResult);
        return true;
    }

    @Override
    public void beforeProcess() {
    }
}
