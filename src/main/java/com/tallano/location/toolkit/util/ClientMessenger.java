/*
 * A process-wide singleton that sits between the controllers and the service handler. Each send
 * method packs a Bundle and posts it with its what code. When no handler is set, because
 * initMessageHandler has not been called yet or destroy has run, messages are dropped silently.
 * sendLocationToClient also remembers its result, so sendLocationToServer can later post the most
 * recent location.
 */
package com.tallano.location.toolkit.util;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.tallano.location.toolkit.model.ClientInfo;
import com.tallano.location.toolkit.model.LocationResult;
import com.tallano.location.toolkit.model.PositionInfo;
import com.tallano.location.toolkit.task.HttpTask;

/**
 * Hands the controllers' results to the service handler that ServiceDefault initialises, which
 * forwards them to the bound client: what=4 location, 5 error, 17 fence entered/left.
 */
public class ClientMessenger {
    public static final String KEY_ERROR_CODE = "ERROR_CODE";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_CITY = "city";
    public static final String KEY_TIME = "time";
    public static final String KEY_ACCURACY = "accuracy";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_FENCE_ID = "BUNDLE_ADDFENCE_FENCEID";
    /** 1 entered, 2 left */
    public static final String KEY_FENCE_STATUS = "FENCE_STATUS";

    private static final ClientMessenger sInstance = new ClientMessenger();
    /**
     * volatile so that a handler set or cleared on one thread is seen by senders on other threads.
     */
    private volatile Handler handler;
    private volatile LocationResult lastLocation;

    private ClientMessenger() {
    }

    public static ClientMessenger getInstance() {
        return sInstance;
    }

    public void initMessageHandler(Handler handler) {
        this.handler = handler;
    }

    public void destroy() {
        handler = null;
    }

    public LocationResult getLastLocation() {
        return lastLocation;
    }

    private void send(int what, Bundle data) {
        // Reading the field once into a local means a destroy between the check and the use cannot
        // cause a null dereference.
        Handler h = handler;
        if (h != null) {
            // The Bundle travels as the message's obj, not through setData, so the handler reads
            // it from msg.obj.
            h.obtainMessage(what, data).sendToTarget();
        }
    }

    public void sendErrorToClient(int code) {
        Bundle data = new Bundle();
        data.putInt(KEY_ERROR_CODE, code);
        send(5, data);
    }

    public void sendLocationToClient(LocationResult result) {
        // The result is remembered before packing, even when no handler is set.
        lastLocation = result;
        // Requires location, its position and the position's point to be non-null, because they
        // are dereferenced without checks.
        PositionInfo p = result.location.position;
        Bundle data = new Bundle();
        data.putDouble(KEY_LATITUDE, p.point.latitude);
        data.putDouble(KEY_LONGITUDE, p.point.longitude);
        data.putString(KEY_ADDRESS, result.location.address);
        data.putString(KEY_CITY, result.location.city);
        // A timestamp of zero or less is replaced with the current time.
        data.putLong(KEY_TIME, p.timestamp > 0 ? p.timestamp : System.currentTimeMillis());
        data.putDouble(KEY_ACCURACY, p.accuracy);
        data.putString(KEY_SOURCE, p.source);
        send(4, data);
    }

    public void sendFenceEventToClient(String fenceId, int status) {
        Bundle data = new Bundle();
        data.putString(KEY_FENCE_ID, fenceId);
        data.putInt(KEY_FENCE_STATUS, status);
        send(17, data);
    }

    /** Posts the last location to the report address, with the user (tenant) as user_id. */
    public void sendLocationToServer(ClientInfo clientInfo, String reportUrl) {
        LocationResult location = lastLocation;
        if (location == null || TextUtils.isEmpty(reportUrl)) {
            return;
        }
        String url = reportUrl;
        // user_id is added only once, and a URL that already has it is left alone. For example,
        // report?x=1 becomes report?x=1&user_id=T, and report becomes report?user_id=T.
        if (clientInfo != null && !TextUtils.isEmpty(clientInfo.tenant) && !url.contains("user_id=")) {
            url += (url.contains("?") ? "&" : "?") + "user_id=" + clientInfo.tenant;
        }
        // The request has no callback, so a failed post goes unreported; the timeout is fixed at
        // 10 s.
        new HttpTask(10000, clientInfo != null ? clientInfo.userAgent : null, "POST", url,
                location.toJsonString(), true, null).execute();
    }
}
