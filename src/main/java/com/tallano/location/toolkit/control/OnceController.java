/*
 * Follows the common controller flow: each tick's observations go to requestPosition unchanged.
 * Results need nothing beyond what the base class does, so handleResult only reports true.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.os.Looper;

import com.tallano.location.toolkit.model.LocationResult;
import com.tallano.location.toolkit.model.Observations;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.Vector;

/** Service mode 0: locates through the trace address; with isLocateOnce it stops after one tick. */
public class OnceController extends BaseServiceController {

    public OnceController(Context context, Looper looper) {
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
