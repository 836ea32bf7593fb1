/*
 * A plain data holder that LocationTrack serializes as macAddress and signalStrength.
 */
package com.tallano.location.toolkit.model;

/** A Bluetooth device seen in a scan, with its smoothed signal strength. */
public class BlueToothDevice {
    public String mac;
    public String name;
    public double rssi;
    public long timeStamp;
}
