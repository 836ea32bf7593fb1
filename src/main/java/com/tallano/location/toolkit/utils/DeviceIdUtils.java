/*
 * Keeps a generated device id and the last custom id a client supplied in the SDK's shared
 * preferences file.
 */
package com.tallano.location.toolkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/** A device id made once and kept; a client may name its own (custom) id instead. */
public class DeviceIdUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.tallano.location", Context.MODE_PRIVATE);
    }

    public static String getDeviceId(Context context) {
        String id = prefs(context).getString("device_id", null);
        if (id == null) {
            // Made only when none is stored: a UUID without its four dashes, which is 32 hex
            // characters, kept for later calls.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** The client's id when it gives one, else the last one it gave (or null). */
    public static String checkCustomDeviceId(Context context, String deviceId) {
        // A null or empty deviceId falls back to the stored custom id, which is null until
        // setLastCustomId has stored one.
        return !TextUtils.isEmpty(deviceId) ? deviceId : prefs(context).getString("custom_id", null);
    }

    public static void setLastCustomId(Context context, String customId) {
        // Null or empty ids are ignored, so this method never clears a stored custom id.
        if (!TextUtils.isEmpty(customId)) {
            prefs(context).edit().putString("custom_id", customId).apply();
        }
    }
}
