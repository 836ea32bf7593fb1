/*
 * A plain enum; LocationOptions defaults to HIGHT_ACCURACY.
 */
package com.tallano.location.toolkit.model;

/** Which sources a request may use. */
public enum LocationMode {
    HIGHT_ACCURACY, BATTERY_SAVING, DEVICE_SENSORS, INDOORS_BE, NORMAL_MODE
}
