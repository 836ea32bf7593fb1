/*
 * Runs a location service whose work all happens on one background handler thread, which clients
 * reach through a Messenger binder. Numeric message codes drive the life cycle. Code 1 sets up app
 * and device identity and remembers the client's reply Messenger. Code 7 loads serialized options
 * and rebuilds the sensor-track and mode controllers, codes 9 and 2 start them, and codes 3, 10, 6
 * and 11 stop or release them. Several codes are relayed back to the client unchanged. The
 * options, request info and started flag are shared by later messages, so replies reach the client
 * only after code 1, and starts use the client's options only after code 7.
 */
package com.tallano.location.toolkit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.tallano.location.api.ILocationService;
import com.tallano.location.toolkit.control.Controller;
import com.tallano.location.toolkit.control.GeoFenceController;
import com.tallano.location.toolkit.control.GeoFenceManager;
import com.tallano.location.toolkit.control.OnceController;
import com.tallano.location.toolkit.control.ScreenStateReceiver;
import com.tallano.location.toolkit.control.SensorTrackController;
import com.tallano.location.toolkit.control.WifiLocationController;
import com.tallano.location.toolkit.utils.AppKeyUtils;
import com.tallano.location.toolkit.util.ClientMessenger;
import com.tallano.location.toolkit.utils.DataReporter;
import com.tallano.location.toolkit.utils.DeviceIdUtils;
import com.tallano.location.toolkit.utils.ErrorLogger;
import com.tallano.location.toolkit.util.Logger;
import com.tallano.location.toolkit.utils.OptionHolder;
import com.tallano.location.toolkit.utils.SerializeUtils;
import com.tallano.location.toolkit.model.ClientInfo;
import com.tallano.location.toolkit.model.GeoFence;
import com.tallano.location.toolkit.model.LocationOptions;

/**
 * 可定位服务实现
 */

public final class ServiceDefault implements ILocationService {

  /**
   * Rebuilt by resetSensorTrackController from options.frequency and started by message 9.
   */
  private Controller sensorTrackController;
  /**
   * Concrete type is picked from options.serviceMode in resetModeController and started by message
   * 2.
   */
  private Controller modeController;
  private GeoFenceManager fenceManager;
  /**
   * Starts as defaults so that a start message arriving before code 7 still has options;
   * loadOptions replaces it.
   */
  private LocationOptions options = new LocationOptions();
  /**
   * Identity sent to every controller through init; filled by initAppInfo (code 1) and then
   * overridden by applyBundleInfo (code 7).
   */
  private ClientInfo requestInfo;
  /**
   * Makes code 7 run once; messages 3, 6, 10 and 11 clear it so that the next 7 rebuilds the
   * controllers.
   */
  private boolean started = false;
  private ServiceHandler handler = null;
  private Messenger messenger = null;
  /**
   * Taken from replyTo of message 1; every reply goes through sendToClient to this Messenger.
   */
  private Messenger clientMessenger = null;
  private DataReporter reporter;

  private Context context;

  /**
   * The handler and the Messenger share this thread's looper, so all client messages and
   * controller callbacks run one at a time on it; uncaught exceptions there go to ErrorLogger's
   * handler.
   */
  private void initThread() {
    HandlerThread handlerThread = new HandlerThread("service-thread");
    handlerThread.setUncaughtExceptionHandler(ErrorLogger.EXCEPTION_HANDLER);
    handlerThread.start();
    handler = new ServiceHandler(handlerThread.getLooper());
    messenger = new Messenger(handler);
    fenceManager = GeoFenceManager.getInstance();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Works only after onCreate has run initThread, because the Messenger is created there.
    return this.messenger.getBinder();
  }

  @Override
  public void onCreate(Context ctx) {
    Logger.e("DYLOAD", "启动版本名：5.4.0 版本号：540 isDynamic:false");
    this.context = ctx;
    initThread();
    this.requestInfo = new ClientInfo();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks Android to recreate the service after the system kills it.
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() {
    releaseControllers();
    // quitSafely lets messages that are already due finish, then ends the service thread, which
    // the controllers also use.
    handler.getLooper().quitSafely();
  }

  @Override
  public boolean onUnBind(Intent intent) {
    return false;
  }

  @Override
  public String getVersion() {
    return "5.4.0";
  }

  @Override
  public int getVersionCode() {
    return 540;
  }

  /**
   * Tears down the shared ClientMessenger and calls onDestroy on both controllers without stopping
   * them first; the fields keep their references.
   */
  private void releaseControllers() {
    ClientMessenger.getInstance().destroy();

    if (this.sensorTrackController != null) {
      this.sensorTrackController.onDestroy();
    }
    if (this.modeController != null) {
      this.modeController.onDestroy();
    }
  }

  /**
   * If message 1 has not arrived, clientMessenger is null and the resulting exception is swallowed
   * like any other send failure, so the reply is simply dropped.
   */
  private void sendToClient(Message message) {
    try {
      clientMessenger.send(message);
    } catch (Exception ignored) {
    }
  }

  /**
   * Must run after loadOptions, because it reads the new options, and after initAppInfo, so that a
   * non-empty deviceId from options replaces the detected one. For example, product "Demo" gives
   * the userAgent "Demo/5.4.0".
   */
  private void applyBundleInfo(Bundle bundle) {
    if (bundle != null) {
      this.requestInfo.product = bundle.getString("Product");
      this.requestInfo.userAgent = this.requestInfo.product + "/" + getVersion();
    }
    if (!TextUtils.isEmpty(options.deviceId)) {
      this.requestInfo.deviceId = options.deviceId;
    }
    if (!TextUtils.isEmpty(options.userId)) {
      this.requestInfo.tenant = options.userId;
    }
  }

  /**
   * Only builds fresh controllers so that the new options take effect; they run after messages 9
   * and 2.
   */
  private void startTracking() {
    resetSensorTrackController();
    resetModeController();
    ScreenStateReceiver.getInstance().setConfig(options);
  }

  private void initReporter() {
    this.reporter = new DataReporter(context);
  }

  /**
   * The old controller is stopped and destroyed only if isRunning reports true. Each new one is
   * built on the service looper and initialised with the current requestInfo.
   */
  private void resetModeController() {
    if (modeController != null && modeController.isRunning()) {
      modeController.stop();
      modeController.onDestroy();
    }

    // serviceMode 0 gives a one-shot controller, 1 a Wi-Fi controller and 2 a geofence controller;
    // any other value, for example 5, falls back to the one-shot controller.
    switch (options.serviceMode) {
      case 0:
        modeController = new OnceController(context, handler.getLooper());
        break;
      case 1:
        modeController = new WifiLocationController(context, handler.getLooper());
        break;
      case 2:
        modeController = new GeoFenceController(context, handler.getLooper());
        break;
      default:
        modeController = new OnceController(context, handler.getLooper());
        break;
    }

    modeController.init(requestInfo);
  }

  private void resetSensorTrackController() {
    if (sensorTrackController != null && sensorTrackController.isRunning()) {
      sensorTrackController.stop();
      sensorTrackController.onDestroy();
    }

    sensorTrackController = new SensorTrackController(context, options.frequency);

    sensorTrackController.init(requestInfo);
  }

  /**
   * Registers this handler with ClientMessenger first so that posts from other code land on the
   * service thread; the identity and the reporter follow.
   */
  private void initSdk() {
    ClientMessenger.getInstance().initMessageHandler(handler);

    initAppInfo();

    initReporter();
  }

  private void initAppInfo() {
    this.requestInfo.apiKey = AppKeyUtils.checkAppKey(context);
    this.requestInfo.applicationId = AppKeyUtils.getAppId(context);
    this.requestInfo.deviceId = DeviceIdUtils.getDeviceId(context);
  }

  /**
   * The class loader is set so that the bundle unparcels with this code's classes. The options are
   * then replaced by the value deserialized from "BUNDLE_OPTION" and published through
   * OptionHolder. A null bundle keeps the previous options.
   */
  private void loadOptions(Bundle bundle) {
    if (bundle != null) {
      bundle.setClassLoader(getClass().getClassLoader());
      options = SerializeUtils.getFromSerializableBytes(bundle.getByteArray("BUNDLE_OPTION"),
          LocationOptions.class);
      OptionHolder.getInstance().setOption(options);
    }
  }

  /**
   * Every branch runs on the service thread, and any exception thrown while handling a message is
   * swallowed.
   */
  final class ServiceHandler extends Handler {
    ServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      try {
        // The reply is obtained up front but is filled and sent only by the relay and fence
        // branches.
        Message message = obtainMessage();
        Bundle bundle = null;
        if (msg.obj instanceof Bundle) {
          bundle = (Bundle) msg.obj;
        }

        switch (msg.what) {
          case 1:
            initSdk();
            clientMessenger = msg.replyTo;
            break;
          case 7:
            // A repeated 7 while started is ignored, so the options cannot change until a stop
            // message arrives.
            if (started) {
              return;
            }
            started = true;

            loadOptions(bundle);

            applyBundleInfo(bundle);

            // The device id from options is checked and stored as the last custom id before the
            // controllers are rebuilt.
            String customId = DeviceIdUtils.checkCustomDeviceId(context, options.deviceId);
            DeviceIdUtils.setLastCustomId(context, customId);
            startTracking();
            break;
          case 9:
            // Creates the sensor-track controller on demand, so 9 also works without a prior 7 by
            // using the current options.
            if (sensorTrackController == null) {
              resetSensorTrackController();
            }
            if (sensorTrackController != null) {
              sensorTrackController.start(20000,
                  20000,
                  options);
            }
            break;
          case 10:
            if (sensorTrackController != null) {
              sensorTrackController.stop();
            }
            if (modeController != null) {
              modeController.stop();
            }
            // Unlike message 3, this stops both controllers.
            started = false;
            break;
          // Codes 4, 5, 12 and 17 forward msg.obj unchanged to the client under the same code.
          case 4:
            message.what = 4;
            message.obj = msg.obj;
            sendToClient(message);
            break;
          case 3:
            if (modeController != null) {
              modeController.stop();
            }
            started = false;
            break;
          case 6:
            // Releases the controllers and the ClientMessenger, so a fresh 1 and 7 are needed to
            // work again.
            releaseControllers();
            started = false;
            break;
          case 11:
            started = false;
            break;
          case 5:
            message.what = 5;
            message.obj = msg.obj;
            sendToClient(message);
            break;
          case 12:
            message.what = 12;
            message.obj = msg.obj;
            sendToClient(message);
            break;
          case 17:
            message.what = 17;
            message.obj = msg.obj;
            sendToClient(message);
            break;
          case 14:
            if (bundle != null) {
              // The fence comes from serialized bytes under "BUNDLE_ADDFENCE"; a null bundle or a
              // fence that will not deserialize sends no reply.
              GeoFence geoFence = SerializeUtils.getFromSerializableBytes(bundle.getByteArray("BUNDLE_ADDFENCE"), GeoFence.class);
              if (geoFence == null) {
                return;
              }
              String id = fenceManager.tryOfflineCreateFence(geoFence);
              // A non-empty id means the fence was created and the reply is 15 carrying the id;
              // otherwise the reply is 16 with an error text saying too many fences were created.
              if (!TextUtils.isEmpty(id)) {
                message.what = 15;
                Bundle data = new Bundle();
                data.putString("BUNDLE_ADDFENCE_FENCEID", id);
                message.obj = data;
              } else {
                message.what = 16;
                Bundle data = new Bundle();
                data.putString("ERROR", "创建了过多围栏");
                message.obj = data;
              }
              sendToClient(message);
            }
            break;
          case 2:
            if (modeController == null) {
              resetModeController();
            }

            // Uses options.interval together with a fixed 500, and builds the controller from
            // serviceMode if none exists yet.
            modeController.start(options.interval, 500, options);
            break;
        }
      } catch (Exception e) {
      }
    }
  }
}
