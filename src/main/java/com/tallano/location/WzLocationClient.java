/*
 * Everything sent goes through send(). Until the binder arrives, messages wait in pending, and
 * onServiceConnected flushes them in order, so start's register, options and locate reach the
 * service in that sequence. The pending list's lock also guards service, so queueing and flushing
 * can't interleave. Replies come back through the reply Messenger on the main looper, and onReply
 * turns them into Listener calls. stop() clears the queue and unbinds, after which the same
 * instance can be started again.
 */
package com.tallano.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tallano.location.toolkit.model.GeoFence;
import com.tallano.location.toolkit.model.LocationOptions;
import com.tallano.location.toolkit.util.ClientMessenger;
import com.tallano.location.toolkit.util.PrivacyUtils;
import com.tallano.location.toolkit.utils.SerializeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to LocationService and speaks its Messenger protocol: start sends what=1 (register), 7
 * (options) and 2 (locate); each what=4 reply becomes a WzLocation for the listener (on the main
 * thread), what=5 an error code, 15/16/17 fence added/refused/entered-left.
 */
public class WzLocationClient {

    public interface Listener {
        void onLocation(WzLocation location);

        /** 1005 no source at all, 1002 the mode's sources missing, 1006 mocked GNSS fix, 404 not located */
        default void onError(int code) {
        }

        /** what 15: fence added (BUNDLE_ADDFENCE_FENCEID); 16: refused (ERROR); 17: FENCE_STATUS 1 entered, 2 left */
        default void onFence(int what, Bundle data) {
        }
    }

    private final Context context;
    private final Messenger reply;
    /**
     * Messages sent while service is null; this list is also the lock for service and the flush.
     */
    private final List<Message> pending = new ArrayList<>();
    private Messenger service;
    /**
     * True only after bindService succeeded and until stop() unbinds; it keeps a repeated start()
     * from binding twice.
     */
    private boolean bound = false;
    private Listener listener;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Holding the lock while flushing keeps a concurrent send() from jumping ahead of
            // queued messages.
            synchronized (pending) {
                service = new Messenger(binder);
                for (Message m : pending) {
                    deliver(m);
                }
                pending.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, sends queue again until the system reconnects and onServiceConnected
            // flushes them.
            service = null;
        }
    };

    public WzLocationClient(Context context) {
        // The application context is used so the binding does not hang on an Activity passed in;
        // it falls back to the given context when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The Handler on the main looper makes every Listener callback run on the main thread.
        this.reply = new Messenger(new Handler(Looper.getMainLooper(), this::onReply));
    }

    /** The SDK sends nothing for positioning until the user agreed to the privacy statement. */
    public static void setAgreePrivacy(Context context, boolean agree) {
        PrivacyUtils.setIsAgree(context, agree);
    }

    public void start(int serviceMode, Listener listener) {
        LocationOptions options = new LocationOptions();
        // All other options keep LocationOptions' defaults.
        options.serviceMode = serviceMode;
        start(options, listener);
    }

    public void start(LocationOptions options, Listener listener) {
        // The listener is set before anything is sent, so replies to this start reach the new
        // listener.
        this.listener = listener;
        Message register = Message.obtain(null, 1);
        // replyTo is how the service learns where to send what=4, 5 and 15 to 17 replies.
        register.replyTo = reply;
        send(register);
        Bundle bundle = new Bundle();
        bundle.putByteArray("BUNDLE_OPTION", SerializeUtils.toSerializable(options));
        bundle.putString("Product", context.getPackageName());
        send(Message.obtain(null, 7, bundle));
        send(Message.obtain(null, 2));
        if (!bound) {
            // If bindService returns false, bound stays false and the messages stay queued; a
            // later start() tries to bind again.
            bound = context.bindService(new Intent(context, LocationService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void addFence(GeoFence fence) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("BUNDLE_ADDFENCE", SerializeUtils.toSerializable(fence));
        // Queued like every other message when not yet connected.
        send(Message.obtain(null, 14, bundle));
    }

    public void startSensorTrack() {
        send(Message.obtain(null, 9));
    }

    /** Stops the track and posts it to the trace address (also stops locating). */
    public void stopSensorTrack() {
        send(Message.obtain(null, 10));
    }

    public void stop() {
        send(Message.obtain(null, 3));
        send(Message.obtain(null, 6));
        // Afterwards service is null and bound is false, so a later start() binds afresh.
        synchronized (pending) {
            pending.clear();
            if (bound) {
                context.unbindService(connection);
                bound = false;
            }
            service = null;
        }
    }

    /**
     * Queueing and direct delivery both happen under the lock, which keeps messages in call order.
     */
    private void send(Message message) {
        synchronized (pending) {
            if (service == null) {
                pending.add(message);
            } else {
                deliver(message);
            }
        }
    }

    private void deliver(Message message) {
        try {
            // A RemoteException drops this message with no retry and no listener call.
            service.send(message);
        } catch (RemoteException ignored) {
        }
    }

    private boolean onReply(Message msg) {
        // The listener is read once, so a start() swapping it mid-reply can't split one reply
        // across two listeners.
        Listener l = listener;
        // A reply without a Bundle is read from an empty one, so every field falls back to 0 or
        // null instead of throwing.
        Bundle data = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
        if (l == null) {
            // Returning true marks the message handled even when nobody listens, so it goes
            // nowhere else.
            return true;
        }
        switch (msg.what) {
            case 4:
                WzLocation location = new WzLocation();
                location.latitude = data.getDouble(ClientMessenger.KEY_LATITUDE);
                location.longitude = data.getDouble(ClientMessenger.KEY_LONGITUDE);
                location.address = data.getString(ClientMessenger.KEY_ADDRESS);
                location.city = data.getString(ClientMessenger.KEY_CITY);
                location.time = data.getLong(ClientMessenger.KEY_TIME);
                l.onLocation(location);
                break;
            case 5:
                l.onError(data.getInt(ClientMessenger.KEY_ERROR_CODE));
                break;
            case 15:
            case 16:
            case 17:
                l.onFence(msg.what, data);
                break;
        }
        // Unknown what values fall through and are consumed silently.
        return true;
    }
}
