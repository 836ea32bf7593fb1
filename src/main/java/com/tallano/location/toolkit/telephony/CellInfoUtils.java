/*
 * Turns the telephony service's cell list into CellInfo objects. getAllCellInfo asks
 * TelephonyManager first. When that gives nothing or throws, it uses the last list a
 * TelephonyStatusMonitor recorded, so that fallback holds data only if the monitor has been
 * started. convert maps each raw entry by radio type and returns null for entries it rejects, and
 * those entries are dropped.
 */
package com.tallano.location.toolkit.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.tallano.location.toolkit.model.CellInfo;

import java.util.ArrayList;
import java.util.List;

/** Reads the cells the phone sees (GSM, WCDMA, LTE, NR) into the SDK's CellInfo. */
public class CellInfoUtils {

    public static List<CellInfo> getAllCellInfo(Context context, TelephonyStatusMonitor monitor) {
        List<android.telephony.CellInfo> raw = null;
        // A SecurityException caused by missing permission is swallowed, which leaves raw null so
        // the monitor's list is tried.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                raw = tm.getAllCellInfo();
            }
        } catch (Exception ignored) {
        }
        // An empty list from the service is treated the same as no answer.
        if ((raw == null || raw.isEmpty()) && monitor != null) {
            raw = monitor.getLastCellInfo();
        }
        List<CellInfo> cells = new ArrayList<>();
        // Always returns a list, which is empty when no cells are known.
        if (raw == null) {
            return cells;
        }
        for (android.telephony.CellInfo info : raw) {
            CellInfo c = convert(info);
            if (c != null) {
                // registered comes from the raw entry and marks the cell the phone is registered
                // on.
                c.registered = info.isRegistered();
                cells.add(c);
            }
        }
        return cells;
    }

    private static CellInfo convert(android.telephony.CellInfo info) {
        CellInfo c = new CellInfo();
        if (info instanceof CellInfoLte) {
            CellInfoLte lte = (CellInfoLte) info;
            c.radioType = "lte";
            c.mcc = parse(lte.getCellIdentity().getMccString());
            c.mnc = parse(lte.getCellIdentity().getMncString());
            // For LTE, the tracking area code goes into lac.
            c.lac = lte.getCellIdentity().getTac();
            c.cellId = lte.getCellIdentity().getCi();
            c.signalStrength = lte.getCellSignalStrength().getDbm();
        } else if (info instanceof CellInfoGsm) {
            CellInfoGsm gsm = (CellInfoGsm) info;
            c.radioType = "gsm";
            c.mcc = parse(gsm.getCellIdentity().getMccString());
            c.mnc = parse(gsm.getCellIdentity().getMncString());
            c.lac = gsm.getCellIdentity().getLac();
            c.cellId = gsm.getCellIdentity().getCid();
            c.signalStrength = gsm.getCellSignalStrength().getDbm();
        } else if (info instanceof CellInfoWcdma) {
            CellInfoWcdma wcdma = (CellInfoWcdma) info;
            c.radioType = "wcdma";
            c.mcc = parse(wcdma.getCellIdentity().getMccString());
            c.mnc = parse(wcdma.getCellIdentity().getMncString());
            c.lac = wcdma.getCellIdentity().getLac();
            c.cellId = wcdma.getCellIdentity().getCid();
            c.signalStrength = wcdma.getCellSignalStrength().getDbm();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr) {
            // getCellIdentity is declared with the base CellIdentity type, hence the cast.
            CellIdentityNr nr = (CellIdentityNr) ((CellInfoNr) info).getCellIdentity();
            c.radioType = "nr";
            c.mcc = parse(nr.getMccString());
            c.mnc = parse(nr.getMncString());
            c.lac = nr.getTac();
            // getNci returns a long, which is why cellId is a long for every radio type.
            c.cellId = nr.getNci();
            c.signalStrength = ((CellInfoNr) info).getCellSignalStrength().getDbm();
        } else {
            return null;
        }
        // a neighbour without an identity cannot be located
        return c.cellId <= 0 || c.cellId == Integer.MAX_VALUE || c.cellId == Long.MAX_VALUE ? null : c;
    }

    /**
     * A missing or non-numeric code becomes 0, and leading zeros are not kept, so "01" becomes 1.
     */
    private static int parse(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
