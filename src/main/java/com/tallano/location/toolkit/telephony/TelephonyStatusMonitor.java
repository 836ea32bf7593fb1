/*
 * Implementations begin with startListen and end with stop, and getLastCellInfo may be read at any
 * time in between.
 */
package com.tallano.location.toolkit.telephony;

import java.util.List;

/** Follows the cells the phone reports while started. */
public interface TelephonyStatusMonitor {
    void startListen();

    void stop();

    /** The cells of the last change reported while listening, or null. */
    List<android.telephony.CellInfo> getLastCellInfo();
}
