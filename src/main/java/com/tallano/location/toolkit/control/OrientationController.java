/*
 * Singleton that tells whether the device is turning, from accelerometer and magnetic-field
 * readings. init must run first, since it fetches the SensorManager and creates the azimuth list;
 * startSensor then registers both sensors and starts the base controller. Each sensor event
 * recomputes a compass azimuth in degrees from the latest pair of readings and records it with the
 * accelerometer y value. process turns the collected batch into the rotating flag that isRotate
 * returns, then empties both lists for the next batch.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tallano.location.toolkit.model.LocationOptions;

import java.util.ArrayList;
import java.util.List;

public class OrientationController extends BaseController implements SensorEventListener
{
    private static final OrientationController sInstance = new OrientationController();
    private SensorManager sensorManager;
    public List<Float> pitches = new ArrayList<>();
    private List<Float> azimuths;
    private long startTime;
    private int sampleInterval = 500;
    private float[] accelValues = new float[3];
    private float[] magnetValues = new float[3];
    private volatile boolean rotating = false;

    private OrientationController()
    {
    }

    public static OrientationController getInstance()
    {
        return sInstance;
    }

    public void init(Context context)
    {
        // The SensorManager is fetched only once; a later init keeps it but replaces the azimuth
        // list, which drops any samples not yet processed.
        if (sensorManager == null)
        {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        azimuths = new ArrayList<>();
        super.init(clientInfo);
    }

    public void startSensor(int interval, int delay, LocationOptions locationOptions)
    {
        // Without options that ask for sensors, nothing is registered and the base controller is
        // not started either.
        if (locationOptions == null || !locationOptions.isUsingSensor)
        {
            return;
        }
        try
        {
            this.locationOptions = locationOptions;
            if (locationOptions.isUsingSensor)
            {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_GAME);
                startTime = System.currentTimeMillis();
            }
        }
        catch (Exception e)
        {
        }
        super.start(1000, 0, locationOptions);
    }

    @Override
    public void beforeProcess()
    {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            // The values are copied because the framework may reuse the event's array for later
            // events.
            accelValues = event.values.clone();
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            magnetValues = event.values.clone();
        }

        float[] R = new float[9];
        float[] values = new float[3];

        SensorManager.getRotationMatrix(R, null, accelValues, magnetValues);
        SensorManager.getOrientation(R, values);

        // getOrientation gives azimuth in radians from -pi to pi; negated and converted, it stays
        // within -180 to 180 degrees.
        Float azimuth = -(float) Math.toDegrees(values[0]);

        // This is the raw accelerometer y reading in m/s², not an angle; it nears gravity, about
        // 9.8, when the device is held upright.
        Float pitch = accelValues[1];
        pitches.add(pitch);
        azimuths.add(azimuth);
    }

    // Rotation is judged from the spread of the azimuth samples; the threshold is
    // higher when the average accelerometer y value is above 9.
    @Override
    public void process()
    {
        double deviation = 0;
        // With two samples or fewer the flag keeps its last value and the lists are not cleared,
        // so those samples carry over to the next call.
        if (azimuths != null && azimuths.size() > 2)
        {
            // The spread uses the n samples from index 2 on. Each is taken within 180 degrees of
            // the first, so headings either side of south (-180 and +180) stay close.
            int n = azimuths.size() - 2;
            float ref = azimuths.get(2);
            float mean = 0;
            for (int i = 2; i < n + 2; i++)
            {
                mean += nearHeading(azimuths.get(i), ref);

            }
            mean /= n;

            double sumOfSquares = 0.0;

            for (int i = 2; i < n + 2; i++)
            {
                sumOfSquares += Math.pow(nearHeading(azimuths.get(i), ref) - mean, 2);
            }
            // Example: headings 10, 12 and 14 give mean 12, squared differences 4, 0 and 4, and
            // deviation sqrt(8/3) ≈ 1.63, so rotating is true when not upright and false when
            // upright.
            deviation = Math.sqrt(Math.abs(sumOfSquares) / n);
            float pitch = 0;
            for (int i = 0; i < pitches.size(); i++)
            {
                pitch += pitches.get(i);
            }
            // The average takes every stored y value, including the first two samples that the
            // heading spread skips.
            boolean upright = pitches.size() > 0 && pitch / pitches.size() > 9.0f;

            if (upright)
            {
                rotating = deviation > 3.0;
            }
            else
            {
                rotating = deviation > 1.5;
            }
            resetList();
        }
    }

    /** The heading equal to azimuth, modulo 360 degrees, that lies within 180 degrees of ref. */
    private static float nearHeading(float azimuth, float ref)
    {
        // Example: azimuth 170 and ref -175 give round(345/360) = 1, so the result is -190, which
        // is 15 degrees from ref.
        return azimuth - 360 * Math.round((azimuth - ref) / 360);
    }

    public void stopSensor()
    {
        // locationOptions is set by startSensor, so a stop before any start returns without
        // stopping the base controller.
        if (locationOptions == null || !locationOptions.isUsingSensor)
        {
            return;
        }
        try
        {
            if (locationOptions.isUsingSensor)
            {
                unRegisterListener();
                startTime = System.currentTimeMillis();
            }
        }
        catch (Exception e)
        {
        }
        super.stop();
    }

    public void unRegisterListener()
    {

        if (sensorManager != null)
        {
            try
            {
                sensorManager.unregisterListener(this);
            }
            catch (Exception e)
            {

            }
        }
    }

    public void resetList()
    {
        azimuths.clear();
        pitches.clear();
    }

    @Override
    public void onDestroy()
    {
    }

    public boolean isRotate()
    {
        return rotating;
    }

}
