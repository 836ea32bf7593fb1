/*
 * A data holder filled by CellInfoUtils.convert. For LTE and NR cells, lac holds the tracking area
 * code.
 */
package com.tallano.location.toolkit.model;

/** One serving or neighbouring cell as read from the telephony service. */
public class CellInfo {
    public String radioType;
    public int mcc;
    public int mnc;
    public int lac;
    public long cellId;
    public int signalStrength;
    public boolean registered;

    /** mcc-mnc-lac-cellId, the key the positioning service knows a cell by. */
    public String key() {
        return mcc + "-" + mnc + "-" + lac + "-" + cellId;
    }
}
