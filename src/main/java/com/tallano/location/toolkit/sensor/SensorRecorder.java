/*
 * Singleton that samples device sensors at a fixed rate into series of scaled integers. Listeners
 * keep only the newest reading per sensor in small arrays, while a background SampleLoop wakes
 * every 1000/frequency milliseconds and appends the current x, y and z values to one
 * SensorDataSeries per sensor type the device has. init must run once first; registerListener
 * picks which sensors feed the arrays from recordType, and startRecord and stopRecord start and
 * end the loop. getSensorData stamps an end time and hands out the live series, and resetList
 * clears them to begin the next window; both share the SensorRecorder.class lock with the loop.
 */
package com.tallano.location.toolkit.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import com.tallano.location.toolkit.model.SensorDataSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SensorRecorder implements SensorEventListener
{
    private SensorManager sensorManager;
    private List<Sensor> sensors;
    private ExecutorService executor;
    private static final SensorRecorder sInstance = new SensorRecorder();
    /**
     * Milliseconds the loop sleeps between samples; for example, frequency 20 gives 50.
     */
    private int sampleDelay;
    private float[] accel = new float[3];
    private float[] magnet = new float[3];
    private float[] gyro = new float[3];
    private float[] auxValues = new float[3];
    private boolean hasAccel = false;
    private boolean hasMagnet = false;
    private boolean hasGyro = false;
    private boolean hasAux = false;
    /**
     * Written by stopRecord and read by the loop thread, hence volatile.
     */
    private volatile boolean stopped = false;
    private volatile SensorDataSeries accelData = null;
    private volatile SensorDataSeries magnetData = null;
    private volatile SensorDataSeries gyroData = null;
    private volatile SensorDataSeries auxData = null;
    private int accelScale = 0;
    private int magnetScale = 0;
    private int gyroScale = 0;
    private int auxScale = 0;

    private int reserved1 = 0;
    private int reserved2 = 0;
    private volatile boolean initialized = false;
    // 3: linear acceleration, 2: significant motion,
    // 1: accelerometer, magnetic field and gyroscope, otherwise accelerometer only
    private int recordType = 3;
    /**
     * Overwritten by the first init; later inits keep the first value.
     */
    private int frequency = 20;
    // Significant motion is a one-shot trigger sensor: it reports 1 once and is then disabled.
    private final TriggerEventListener triggerListener = new TriggerEventListener()
    {
        @Override
        public void onTrigger(TriggerEvent event)
        {
            // Only the first value is written; it stays in place and is sampled repeatedly until
            // another trigger overwrites it.
            auxValues[0] = event.values[0];
        }
    };
    /**
     * A loop keeps running only while it is the current one, which lets startRecord retire an
     * earlier loop.
     */
    private volatile SampleLoop sampleLoop;

    private SensorRecorder()
    {
    }

    public static SensorRecorder getInstance()
    {
        return sInstance;
    }

    public void init(Context context, int frequency)
    {
        // Only the first call configures the recorder; the frequency and sensor list from later
        // calls are ignored.
        if (initialized)
        {
            return;
        }
        this.frequency = frequency;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without a SensorManager the list stays null, and every method that checks sensors then
        // does nothing.
        sensors = sensorManager != null ? sensorManager.getSensorList(Sensor.TYPE_ALL) : null;
        // Integer division: frequency must be positive, zero throws, and any value above 1000
        // gives a delay of 0.
        sampleDelay = 1000 / frequency;
        executor = Executors.newCachedThreadPool();
        initScales();
        // Series are created from the sensors the device has, not from recordType, so a series
        // whose sensor is never registered keeps sampling its last stored values.
        initDataLists();
        initialized = true;
    }

    /**
     * Readings are stored as scaled integers: accelerometer to 4 decimal places, magnetometer,
     * gyroscope and significant motion to 3.
     */
    private void initScales()
    {
        // powerOfTen(4) is 10000, so 1 g of acceleration is stored as 10000.
        accelScale = powerOfTen(4);
        magnetScale = powerOfTen(3);
        gyroScale = powerOfTen(3);
        auxScale = powerOfTen(3);
    }

    public void setRecordType(int recordType)
    {
        this.recordType = recordType;
    }

    private void initDataLists()
    {
        if (sensors == null || sensors.size() <= 0)
        {
            return;
        }
        for (Sensor sensor : sensors)
        {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                hasAccel = true;
                accelData = new SensorDataSeries();
                accelData.name = "accelerometer";
                accelData.frequency = frequency;
                accelData.precision = 4;
                accelData.startTime = System.currentTimeMillis();
                accelData.values = new ArrayList<>();
            }

            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            {
                hasMagnet = true;
                magnetData = new SensorDataSeries();
                magnetData.name = "magnetic_field";
                magnetData.frequency = frequency;
                magnetData.precision = 3;
                magnetData.startTime = System.currentTimeMillis();
                magnetData.values = new ArrayList<>();
            }

            if (sensor.getType() == Sensor.TYPE_GYROSCOPE)
            {
                hasGyro = true;
                gyroData = new SensorDataSeries();
                gyroData.name = "gyroscope";
                gyroData.frequency = frequency;
                gyroData.precision = 3;
                gyroData.startTime = System.currentTimeMillis();
                gyroData.values = new ArrayList<>();
            }
            if (sensor.getType() == Sensor.TYPE_SIGNIFICANT_MOTION)
            {
                hasAux = true;
                auxData = new SensorDataSeries();
                auxData.name = "significant_motion";
                auxData.frequency = frequency;
                auxData.precision = 3;
                auxData.startTime = System.currentTimeMillis();
                auxData.values = new ArrayList<>();
            }
        }
    }

    public void registerListener()
    {
        if (sensorManager == null)
        {
            return;
        }
        // Linear acceleration readings are written to the accel array, so the accelerometer series
        // then holds values with gravity removed.
        if (recordType == 3)
        {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
        }
        else if (recordType == 2)
        {
            // This sensor type exists from API 18 onward; as a trigger sensor it is requested, not
            // registered as a listener.
            Sensor motion = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && motion != null)
            {
                sensorManager.requestTriggerSensor(triggerListener, motion);
            }
        }
        else if (recordType == 1)
        {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        else
        {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unRegisterListener()
    {
        if (sensorManager != null)
        {

            try
            {
                sensorManager.unregisterListener(this);
                // The trigger request is cancelled together with the listener; an exception from
                // either call is ignored.
                sensorManager.cancelTriggerSensor(triggerListener, null);
            }
            catch (Exception e)
            {

            }
        }
    }

    public List<SensorDataSeries> getSensorData()
    {
        // Returns null, not an empty list, when no sensor list was loaded.
        if (sensors == null)
        {
            return null;
        }
        List<SensorDataSeries> data = new ArrayList<>();
        // All series get the same end time, taken before the lock is acquired.
        long time = System.currentTimeMillis();
        synchronized (SensorRecorder.class)
        {
            if (hasAccel)
            {
                accelData.endTime = time;
                // The list holds the series objects themselves, so the loop keeps appending to
                // them until resetList clears them.
                data.add(accelData);
            }
            if (hasMagnet)
            {
                magnetData.endTime = time;
                data.add(magnetData);
            }
            if (hasGyro)
            {
                gyroData.endTime = time;
                data.add(gyroData);
            }
            if (hasAux)
            {
                auxData.endTime = time;
                data.add(auxData);
            }
        }
        return data;
    }

    public void resetList()
    {
        if (sensors == null)
        {
            return;
        }
        synchronized (SensorRecorder.class)
        {
            if (hasAccel)
            {
                // Each new window starts where the last getSensorData call ended it.
                accelData.startTime = accelData.endTime;
                accelData.values.clear();
            }
            if (hasMagnet)
            {
                magnetData.startTime = magnetData.endTime;
                magnetData.values.clear();
            }
            if (hasGyro)
            {
                gyroData.startTime = gyroData.endTime;
                gyroData.values.clear();
            }
            if (hasAux)
            {
                auxData.startTime = auxData.endTime;
                auxData.values.clear();
            }
        }
    }

    /**
     * Each call submits a new loop; a loop from an earlier start ends when it next wakes.
     */
    public void startRecord()
    {
        if (sensors == null)
        {
            return;
        }
        // The flag is cleared before the new loop is published, so the new loop does not exit on a
        // stale stop.
        stopped = false;
        sampleLoop = new SampleLoop();
        executor.submit(sampleLoop);
    }

    public void stopRecord()
    {
        if (sensors == null)
        {
            return;
        }
        // A sleeping loop still appends one more sample after waking, before it sees the flag.
        stopped = true;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (sensors == null)
        {
            return;
        }
        // Linear acceleration shares the accel array with the accelerometer, since only one of
        // them is registered for a given recordType.
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_LINEAR_ACCELERATION:
            case Sensor.TYPE_ACCELEROMETER:
                accel[0] = event.values[0];
                accel[1] = event.values[1];
                accel[2] = event.values[2];
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magnet[0] = event.values[0];
                magnet[1] = event.values[1];
                magnet[2] = event.values[2];
                break;
            case Sensor.TYPE_GYROSCOPE:
                gyro[0] = event.values[0];
                gyro[1] = event.values[1];
                gyro[2] = event.values[2];
                break;
            case Sensor.TYPE_SIGNIFICANT_MOTION:
                auxValues[0] = event.values[0];
                auxValues[1] = event.values[1];
                auxValues[2] = event.values[2];
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Example: n = 3 multiplies 1 by ten three times, giving 1000.
     */
    private int powerOfTen(int n)
    {
        int r = 1;
        for (int i = 0; i < n; i++)
        {
            r *= 10;
        }
        return r;
    }

    class SampleLoop implements Runnable
    {
        @Override
        public void run()
        {
            // The loop ends on stopRecord or once startRecord has replaced it with a newer loop.
            while (!stopped && sampleLoop == this)
            {
                try
                {
                    // Sleeping first means the first sample comes one delay after startRecord.
                    Thread.sleep(sampleDelay);
                }
                catch (InterruptedException e)
                {
                    // An interrupt does not end the loop; it is printed and sampling continues.
                    e.printStackTrace();
                }

                // Holding the class lock keeps each x, y, z triple whole against getSensorData and
                // resetList.
                synchronized (SensorRecorder.class)
                {
                    if (hasAccel)
                    {

                        // Accelerometer values are divided by 9.81 and so stored in units of g;
                        // 4.905 m/s² is half a g and becomes about 5000, the cast truncating
                        // toward zero.
                        accelData.values.add((int) (accel[0] * accelScale / 9.81F));
                        accelData.values.add((int) (accel[1] * accelScale / 9.81F));
                        accelData.values.add((int) (accel[2] * accelScale / 9.81F));
                    }
                    if (hasMagnet)
                    {
                        // Example: 45.2 µT times 1000 is stored as 45200.
                        magnetData.values.add((int) (magnet[0] * magnetScale));
                        magnetData.values.add((int) (magnet[1] * magnetScale));
                        magnetData.values.add((int) (magnet[2] * magnetScale));
                    }
                    if (hasGyro)
                    {
                        gyroData.values.add((int) (gyro[0] * gyroScale));
                        gyroData.values.add((int) (gyro[1] * gyroScale));
                        gyroData.values.add((int) (gyro[2] * gyroScale));
                    }

                    if (hasAux)
                    {
                        auxData.values.add((int) (auxValues[0] * auxScale));
                        auxData.values.add((int) (auxValues[1] * auxScale));
                        auxData.values.add((int) (auxValues[2] * auxScale));
                    }
                }
            }
        }
    }
}
