package com.tallano.location.toolkit.sensor;

import android.content.Context;
import android.location.Location;
import android.os.Build;

/** Whether a fix came from a mock location provider. */
public class MockDetector {
    public static boolean getIsMocking(Location location, Context context) {
        if (location == null) {
            return false;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }
}
