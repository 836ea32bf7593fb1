/*
 * Listens to the GPS provider once per second on its own handler thread and forwards each fix to
 * an optional listener. It remembers the latest fix with its arrival time and collects speeds for
 * 10 seconds after listening starts or speeds are reset. getLastKnownLocation hands out only fixes
 * newer than 15 seconds. isValidSpeed reports when that window has closed with at least one
 * sample. The looper passed to the constructor is stored, while updates are delivered on the
 * tracker's own thread.
 */
package com.tallano.location.toolkit.gnss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GnssTracker implements LocationListener {

    private final Context context;
    private final Looper looper;
    private LocationManager locationManager;
    private final HandlerThread handlerThread;
    private boolean listening = false;
    private LocationListener listener;
    private long lastFixTime = 0L;
    private Location lastLocation;
    private List<Float> speeds = new CopyOnWriteArrayList<>();
    private long speedStartTime = 0L;
    private static List<GpsSatellite> gpsSatellites = new ArrayList<>();

    public GnssTracker(Context context, Looper looper) {
        this.looper = looper;
        this.context = context;
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Seeded from the system's last GPS fix, but lastFixTime stays 0, so
            // getLastKnownLocation returns null until a fresh fix arrives.
            lastLocation = locationManager != null ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        } catch (Exception e) {

        }
        handlerThread = new HandlerThread("gnss_handler");
        handlerThread.start();
    }

    public void setLocationListener(LocationListener listener) {
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    public void startListening() {
        if (!listening) {
            if (LocationProviderUtils.isGpsProviderEnabled(context) && locationManager != null) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0, this, handlerThread.getLooper());
                    speedStartTime = System.currentTimeMillis();
                    listening = true;
                } catch (Exception ignored) {
                }

            }
        }
    }

    public final void stopListening() {
        if (listening && locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception ignored) {
            }
            listening = false;
        }
    }

    public Location getLastKnownLocation() {
        // A fix received at time t is returned at t + 10000 but not at t + 16000; delta > 0 also
        // rejects a query in the same millisecond or after the clock has moved backwards.
        long delta = System.currentTimeMillis() - lastFixTime;
        return delta < 15000L && delta > 0L ? lastLocation : null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null) {
            // Runs on the gnss_handler thread, not on the caller's looper.
            listener.onLocationChanged(location);
        }
        // 保留前10秒的速度值
        long delta = System.currentTimeMillis() - speedStartTime;
        if (delta < 10 * 1000) {
            speeds.add(location.getSpeed());
        }
        lastFixTime = System.currentTimeMillis();
        lastLocation = location;
    }

    /**
     * Returns the live list; being copy-on-write, it can be iterated by callers while the GPS
     * thread appends to it.
     */
    public List<Float> getSpeedList() {
        return speeds;
    }

    public void resetSpeed() {
        speedStartTime = System.currentTimeMillis();
        speeds.clear();
    }

    /**
     * True only after 10 s have passed since the window opened and at least one speed was recorded
     * in it.
     */
    public boolean isValidSpeed() {
        return System.currentTimeMillis() - speedStartTime > 10 * 1000 && speeds.size() > 0;
    }


    @Override
    public void onProviderEnabled(String provider) {
        // do nothing
    }

    @Override
    public void onProviderDisabled(String provider) {
        // do nothing
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // do nothing

    }

}
