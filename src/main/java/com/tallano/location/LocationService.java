/*
 * Hands every Service callback to a single ServiceDefault and returns its results unchanged.
 * WzLocationClient binds here, and onBind's binder carries its Messenger messages.
 */
package com.tallano.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tallano.location.toolkit.ServiceDefault;
import com.tallano.location.toolkit.control.GeoFenceManager;

/** The Android Service that hosts the SDK's core (ServiceDefault); WzLocationClient binds to it. */
public class LocationService extends Service {
    private final ServiceDefault core = new ServiceDefault();

    @Override
    public void onCreate() {
        super.onCreate();
        // The shared GeoFenceManager gets its database before core.onCreate, so whatever the core
        // starts already finds fences available.
        GeoFenceManager.getInstance().init(this);
        core.onCreate(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return core.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return core.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return core.onUnBind(intent);
    }

    @Override
    public void onDestroy() {
        // The core is torn down before super.onDestroy, while the service is still valid.
        core.onDestroy();
        super.onDestroy();
    }
}
