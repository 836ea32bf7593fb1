/*
 * Mutable record of one scanned access point. getMACAddress just returns bssid, which
 * AndroidWifiManager stores lowercased.
 */
package com.tallano.location.toolkit.wifi;

/** One access point from a Wi-Fi scan. */
public class WifiNetwork {
    public String bssid;
    public String ssid;
    public int rssi;
    public int frequency;
    public long timestamp;

    public String getMACAddress() {
        return bssid;
    }
}
