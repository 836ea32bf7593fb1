/*
 * Keeps one process-wide listener that records every cell list the telephony service pushes, so
 * that CellInfoUtils can fall back to it. startListen and stop are synchronized, and repeating
 * either call does nothing more. getLastCellInfo only reads a volatile field, so any thread can
 * call it.
 */
package com.tallano.location.toolkit.telephony;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;

/** TelephonyStatusMonitor over TelephonyManager's cell info changes. */
public class DefaultTelephonyStatusMonitor implements TelephonyStatusMonitor {
    private static DefaultTelephonyStatusMonitor sInstance;
    private final TelephonyManager telephonyManager;
    private PhoneStateListener listener;
    private volatile List<android.telephony.CellInfo> lastCellInfo;

    private DefaultTelephonyStatusMonitor(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The context from the first call is used to look up the telephony manager, and the contexts
     * of later calls are ignored.
     */
    public static synchronized DefaultTelephonyStatusMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DefaultTelephonyStatusMonitor(context);
        }
        return sInstance;
    }

    @Override
    public synchronized void startListen() {
        // A second start does nothing, and without a telephony manager nothing is registered.
        if (listener != null || telephonyManager == null) {
            return;
        }
        try {
            listener = new PhoneStateListener() {
                @Override
                public void onCellInfoChanged(List<android.telephony.CellInfo> cellInfo) {
                    // Written on the listener's callback thread and read on other threads;
                    // volatile makes each new list visible to readers.
                    lastCellInfo = cellInfo;
                }
            };
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CELL_INFO);
        } catch (Exception e) {
            // When registration fails, the listener is cleared so that a later start can try
            // again.
            listener = null;
        }
    }

    @Override
    public synchronized void stop() {
        if (listener == null) {
            return;
        }
        try {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception ignored) {
        }
        // lastCellInfo is kept after stopping, so getLastCellInfo can still return the list from
        // before the stop.
        listener = null;
    }

    @Override
    public List<android.telephony.CellInfo> getLastCellInfo() {
        return lastCellInfo;
    }
}
