/*
 * A process-wide singleton whose accelerometer listener stamps lastMoveTime whenever a reading
 * strays far from gravity. isActive compares that stamp with the clock. The stamp starts at 0, so
 * until the first movement isActive is false.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * BatterySavingManager from the accelerometer: active while the device moved (acceleration more
 * than 1.5 m/s² off gravity) within the last 30 seconds.
 */
public class SensorMotionController implements BatterySavingManager, SensorEventListener {
    private static final SensorMotionController sInstance = new SensorMotionController();
    private SensorManager sensorManager;
    /**
     * It is volatile because the sensor callback writes it while isActive may read it on another
     * thread.
     */
    private volatile long lastMoveTime = 0;

    public static SensorMotionController getInstance() {
        return sInstance;
    }

    @Override
    public synchronized void init(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A null manager keeps the previous registration. The same manager again is a no-op, so
        // repeated init never registers twice.
        if (manager == null || manager == sensorManager) {
            return;
        }
        if (sensorManager != null) {
            // The listener is unregistered from the old manager first, so only one registration is
            // ever live.
            sensorManager.unregisterListener(this);
        }
        sensorManager = manager;
        Sensor accel = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing ever updates lastMoveTime, so isActive stays false.
        if (accel != null) {
            manager.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public boolean isActive() {
        // Example: a movement stamped at t keeps isActive true until t + 30000 ms.
        return System.currentTimeMillis() - lastMoveTime < 30000;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The magnitude includes gravity, so at rest it is about 9.81. A reading of 11.5 differs
        // by 1.69 and counts as movement, and so does free fall near 0.
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        if (Math.abs(magnitude - SensorManager.GRAVITY_EARTH) > 1.5) {
            lastMoveTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
