/*
 * Callback for finished scans; AndroidWifiManager passes null when no networks were found.
 */
package com.tallano.location.toolkit.wifi;

import java.util.Vector;

public interface WifiScanListener {
    void onWifiScanComplete(Vector<WifiNetwork> wifiNetworks);
}
