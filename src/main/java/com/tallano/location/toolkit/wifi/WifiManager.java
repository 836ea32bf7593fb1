/*
 * The Wi-Fi scanning contract the SDK codes against; AndroidWifiManager implements it with system
 * scan broadcasts.
 */
package com.tallano.location.toolkit.wifi;

import java.util.Vector;

/** Wi-Fi scans as the controllers use them. */
public interface WifiManager {
    void register();

    void deregister();

    void setWifiChangeListener(WifiScanListener listener);

    /**
     * Results come back through the listener set with setWifiChangeListener, not as a return
     * value.
     */
    void requestWifiScan();

    void cancelWifiScan();

    /** The BSSID of the connected access point when it is in the scan, else "". */
    String getConnectingWifiMacAddress(Vector<WifiNetwork> wifiData);
}
