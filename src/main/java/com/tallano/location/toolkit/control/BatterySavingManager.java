/*
 * init must run before isActive means anything; SensorMotionController implements this interface
 * from accelerometer movement.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;

/** Decides whether spending power (active Wi-Fi scans) is worth it now. */
public interface BatterySavingManager {
    void init(Context context);

    boolean isActive();
}
