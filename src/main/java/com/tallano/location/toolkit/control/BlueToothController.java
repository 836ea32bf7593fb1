/*
 * Each tick restarts discovery if it has ended. The ACTION_FOUND receiver feeds onDeviceFound,
 * which keeps one entry per MAC in a concurrent map that getSmoothMap exposes live, not as a
 * snapshot. The receiver stays registered across stop and start; only onDestroy unregisters it and
 * empties the map. Entries are never removed before then, so readers must use timeStamp to tell
 * stale devices apart.
 */
package com.tallano.location.toolkit.control;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tallano.location.toolkit.model.BlueToothDevice;
import com.tallano.location.toolkit.model.LocationOptions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs Bluetooth discovery while started and keeps each device seen with its signal strength
 * smoothed (0.7 old, 0.3 new) and the time it was last seen.
 */
public class BlueToothController extends BaseController {
    private final Context context;
    private final Map<String, BlueToothDevice> smoothMap = new ConcurrentHashMap<>();
    /**
     * Tracks registration so start() registers once and onDestroy unregisters only what was
     * registered.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || device.getAddress() == null) {
                return;
            }
            // Short.MIN_VALUE marks a broadcast without an RSSI; such sightings are skipped rather
            // than stored as a reading.
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            if (rssi == Short.MIN_VALUE) {
                return;
            }
            onDeviceFound(device.getAddress(), rssi);
        }
    };

    public BlueToothController(Context context, LocationOptions locationOptions) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationOptions = locationOptions;
    }

    /**
     * The first sighting stores the raw RSSI. Later ones blend it, for example old -70 and new -60
     * give 0.7·-70 + 0.3·-60 = -67. Every sighting refreshes timeStamp.
     */
    void onDeviceFound(String mac, double rssi) {
        BlueToothDevice entry = smoothMap.get(mac);
        if (entry == null) {
            entry = new BlueToothDevice();
            entry.mac = mac;
            entry.rssi = rssi;
            smoothMap.put(mac, entry);
        } else {
            entry.rssi = 0.7 * entry.rssi + 0.3 * rssi;
        }
        entry.timeStamp = System.currentTimeMillis();
    }

    public Map<String, BlueToothDevice> getSmoothMap() {
        return smoothMap;
    }

    @Override
    public void start(int interval, int delay, LocationOptions locationOptions) {
        // A second start while running is ignored, including its options.
        if (isRunning()) {
            return;
        }
        this.locationOptions = locationOptions;
        if (!receiverRegistered) {
            try {
                // A failed registration leaves receiverRegistered false, so the next start() tries
                // again; the schedule starts either way.
                context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                receiverRegistered = true;
            } catch (Exception ignored) {
            }
        }
        super.start(interval, delay, locationOptions);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void process() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery runs for a limited time and then stops on its own; each tick restarts it
            // only when Bluetooth is on and no discovery is running.
            if (adapter != null && adapter.isEnabled() && !adapter.isDiscovering()) {
                adapter.startDiscovery();
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void stop() {
        if (!isRunning()) {
            return;
        }
        // Discovery is cancelled after the schedule stops, so no tick can start it again right
        // after.
        super.stop();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // stop() returns early if not running, so onDestroy works in either state.
        stop();
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiverRegistered = false;
        }
        // The map is emptied, so a reader holding getSmoothMap's reference sees no devices
        // afterwards.
        smoothMap.clear();
    }

    @Override
    public void beforeProcess() {
    }
}
