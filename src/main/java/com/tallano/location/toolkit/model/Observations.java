/*
 * Gathers one tick of observations into one object that LocationTrack serializes. The constructor
 * copies the GNSS fix into plain fields, sorts the Wi-Fi scan by strength and trims it, and keeps
 * the cell list as given. passive and blueToothObservations are not set here and stay null unless
 * a caller fills them.
 */
package com.tallano.location.toolkit.model;

import android.location.Location;

import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the device sees in one tick: GNSS fix, Wi-Fi access points, cells, passive fix, Bluetooth. */
public class Observations {
    public Gnss gnss;
    public List<WifiNetwork> wifiObservations;
    public List<CellInfo> cellObservations;
    public PositionInfo passive;
    public List<BlueToothDevice> blueToothObservations;
    public String connectedBssid;
    public boolean isMocking;

    public static class Gnss {
        /** longitude, latitude (WGS84) */
        public double[] lngLat;
        public double altitude;
        public double accuracy;
        public double speed;
        public double bearing;
        public long time;
    }

    public Observations(Location gnssLocation, List<WifiNetwork> wifi, List<CellInfo> cells, int wifiListMaxCount,
                        String connectedBssid, boolean isMocking) {
        // With no fix, gnss stays null and LocationTrack omits the gnss key.
        if (gnssLocation != null) {
            gnss = new Gnss();
            gnss.lngLat = new double[]{gnssLocation.getLongitude(), gnssLocation.getLatitude()};
            gnss.altitude = gnssLocation.getAltitude();
            gnss.accuracy = gnssLocation.getAccuracy();
            gnss.speed = gnssLocation.getSpeed();
            gnss.bearing = gnssLocation.getBearing();
            gnss.time = gnssLocation.getTime();
        }
        if (wifi != null) {
            // the strongest access points first, at most wifiListMaxCount of them
            List<WifiNetwork> sorted = new ArrayList<>(wifi);
            // The sort is by descending rssi, so -40 comes before -70.
            Collections.sort(sorted, (a, b) -> Integer.compare(b.rssi, a.rssi));
            // For example, 50 networks with a limit of 30 keep the 30 strongest, and a limit of 0
            // keeps all 50.
            int max = wifiListMaxCount > 0 ? wifiListMaxCount : sorted.size();
            // The sublist is copied into a new list so that it does not stay a view backed by
            // sorted.
            wifiObservations = new ArrayList<>(sorted.subList(0, Math.min(max, sorted.size())));
        } else if (connectedBssid != null && !connectedBssid.isEmpty()) {
            // the connected access point is known without a scan, so it is observed even when the
            // mode leaves scanned Wi-Fi out
            WifiNetwork connected = new WifiNetwork();
            connected.bssid = connectedBssid;
            connected.timestamp = System.currentTimeMillis();
            wifiObservations = new ArrayList<>();
            wifiObservations.add(connected);
        }
        // The cell list is kept by reference, not copied, and may be null.
        cellObservations = cells;
        this.connectedBssid = connectedBssid;
        this.isMocking = isMocking;
    }
}
