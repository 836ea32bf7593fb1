/*
 * Each method matches the Android Service callback of the same name, and LocationService returns
 * the results of onBind, onStartCommand and onUnBind unchanged.
 */
package com.tallano.location.api;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** The service core as its hosting Android Service drives it. */
public interface ILocationService {
    IBinder onBind(Intent intent);

    void onCreate(Context context);

    int onStartCommand(Intent intent, int flags, int startId);

    void onDestroy();

    boolean onUnBind(Intent intent);

    String getVersion();

    int getVersionCode();
}
