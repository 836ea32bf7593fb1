/*
 * Adapts the platform Wi-Fi service to the SDK's WifiManager. register adds this receiver for
 * scan-result broadcasts, and requestWifiScan asks the system for a scan. Each such broadcast, or
 * a refused scan, turns the current results into WifiNetwork objects for the listener. Results go
 * out only while scanning is set and a listener exists. The flag stays set after a delivery until
 * cancelWifiScan clears it.
 */
package com.tallano.location.toolkit.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;
import java.util.Vector;

/** WifiManager over Android's Wi-Fi scans: results arrive with SCAN_RESULTS_AVAILABLE_ACTION. */
public class AndroidWifiManager extends BroadcastReceiver implements WifiManager {
    private final Context context;
    private final android.net.wifi.WifiManager wifi;
    private volatile WifiScanListener listener;
    private boolean registered = false;
    private volatile boolean scanning = false;

    public AndroidWifiManager(Context context) {
        // The application context is preferred so the receiver registration is tied to the
        // application, not to a shorter-lived component.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wifi = (android.net.wifi.WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public synchronized void register() {
        // Together with synchronized, this guard makes repeated register or deregister calls act
        // only once.
        if (registered) {
            return;
        }
        try {
            context.registerReceiver(this, new IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // registered is set only when registerReceiver did not throw.
            registered = true;
        } catch (Exception ignored) {
        }
    }

    @Override
    public synchronized void deregister() {
        if (!registered) {
            return;
        }
        try {
            context.unregisterReceiver(this);
        } catch (Exception ignored) {
        }
        // Cleared even if unregisterReceiver threw, so a later register tries again.
        registered = false;
    }

    @Override
    public void setWifiChangeListener(WifiScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestWifiScan() {
        if (wifi == null) {
            return;
        }
        try {
            // scanning is set before startScan, so a broadcast arriving right after is delivered.
            scanning = true;
            // a refused (throttled) scan still leaves the last results, which are delivered at once
            if (!wifi.startScan()) {
                deliver();
            }
        } catch (Exception e) {
            // Any exception from startScan also falls back to delivering whatever results are
            // cached.
            deliver();
        }
    }

    @Override
    public void cancelWifiScan() {
        scanning = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            deliver();
        }
    }

    private void deliver() {
        WifiScanListener l = listener;
        // The listener is read once into l, so a concurrent setWifiChangeListener cannot swap it
        // between the check and the call.
        if (l == null || !scanning) {
            return;
        }
        Vector<WifiNetwork> networks = new Vector<>();
        try {
            List<ScanResult> results = wifi.getScanResults();
            if (results != null) {
                for (ScanResult r : results) {
                    // Entries without a BSSID are skipped; the rest are lowercased so
                    // getConnectingWifiMacAddress can compare them with equals.
                    if (r.BSSID == null) {
                        continue;
                    }
                    WifiNetwork n = new WifiNetwork();
                    n.bssid = r.BSSID.toLowerCase();
                    n.ssid = r.SSID;
                    n.rssi = r.level;
                    n.frequency = r.frequency;
                    // Every entry is stamped with the delivery time, not the time of the scan.
                    n.timestamp = System.currentTimeMillis();
                    networks.add(n);
                }
            }
        } catch (Exception ignored) {
        }
        // No usable results, or a failure while reading them, reach the listener as null rather
        // than as an empty Vector.
        l.onWifiScanComplete(networks.isEmpty() ? null : networks);
    }

    @Override
    public String getConnectingWifiMacAddress(Vector<WifiNetwork> wifiData) {
        try {
            WifiInfo info = wifi.getConnectionInfo();
            // The connected BSSID is lowercased to match the stored entries; a missing Wi-Fi
            // service or any other failure ends in the empty string.
            String bssid = info != null && info.getBSSID() != null ? info.getBSSID().toLowerCase() : null;
            if (bssid != null && wifiData != null) {
                for (WifiNetwork n : wifiData) {
                    if (bssid.equals(n.getMACAddress())) {
                        return bssid;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
