/*
 * Uses the shared controller flow: each tick's observations go to requestPosition as they are.
 * handleResult only returns true, since this mode adds no checks of its own.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.os.Looper;

import com.tallano.location.toolkit.model.LocationResult;
import com.tallano.location.toolkit.model.Observations;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.Vector;

/** Service mode 1: locates on every tick through the positioning address. */
public class WifiLocationController extends BaseServiceController {

    public WifiLocationController(Context context, Looper looper) {
        super(context, looper);
    }

    @Override
    protected void handleObservations(Vector<WifiNetwork> wifiNetworks, Observations observations) {
        requestPosition(observations);
    }

    @Override
    protected boolean handleResult(LocationResult wzLocationResult) {
        return true;
    }

    @Override
    public void beforeProcess() {
    }
}
