/*
 * A started service that keeps one WzLocationClient running for the logged-in user. Each fix goes
 * through the companion's update, which stores it in HomeActivity's statics, moves the user's own
 * marker through HomeViewModel and publishes it on a LiveData. Screens subscribe to that LiveData
 * through observe(). start() may be called repeatedly, because onStartCommand rebuilds the client
 * only when there is none or the user id changed.
 */
package com.renlalio.location.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.tallano.location.WzLocation
import com.tallano.location.WzLocationClient
import com.tallano.location.toolkit.model.LocationOptions
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.model.HomeViewModel

/**
 * 持续定位自己的位置：记录到HomeActivity.lastLocation，更新首页自己的位置，并通知观察者
 */
class LocationUpdateService : Service() {

    /**
     * Null until the first onStartCommand and again after onDestroy; only onStartCommand and
     * onDestroy replace it.
     */
    private var client: WzLocationClient? = null
    /**
     * The user id the current client was started with. It is null when nobody is logged in, and
     * null equals null here, so repeated starts without a login keep the same client.
     */
    private var clientUserId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Starts locating, or starts again when the user changed, so the positions are reported as
     * the logged-in user's.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val user = UserInfo2.getUserInfo()?.user_id?.toString()
        // Example: the client was started for user 7 and user 9 logs in; the next start() finds 9
        // != 7 and builds a new client. A second start() for user 9 does nothing.
        if (client == null || user != clientUserId) {
            // The old client is stopped first, so its binding and queued messages are released
            // before the new one binds.
            client?.stop()
            clientUserId = user
            val options = LocationOptions().apply {
                serviceMode = 1
                userId = user
            }
            client = WzLocationClient(this).apply {
                start(options, object : WzLocationClient.Listener {
                    override fun onLocation(location: WzLocation) {
                        update(location)
                    }

                    override fun onError(code: Int) {
                        eLog(this@LocationUpdateService, "定位失败:$code")
                    }
                })
            }
        }
        // The system may recreate the service with a null intent; the intent is never read, so a
        // restart just rebuilds the client for the current user.
        return START_STICKY
    }

    override fun onDestroy() {
        client?.stop()
        client = null
        super.onDestroy()
    }

    companion object {
        /**
         * Lives in the companion, so it outlives any single service instance, and LiveData replays
         * the latest fix to each new observer.
         */
        private val locationLiveData = MutableLiveData<WzLocation>()

        fun start(context: Context) {
            context.startService(Intent(context, LocationUpdateService::class.java))
        }

        fun observe(owner: LifecycleOwner, observer: (WzLocation) -> Unit) {
            // LiveData drops the observer when the owner's lifecycle is destroyed, so callers need
            // no matching remove.
            locationLiveData.observe(owner) { observer(it) }
        }

        /**
         * Called from the client's listener, which WzLocationClient runs on the main looper; this
         * is required because setting value is main-thread only.
         */
        private fun update(location: WzLocation) {
            HomeActivity.lastLocation = location
            // A reply without a time gives 0 in WzLocationClient.onReply, and that 0 is replaced
            // here by the current time.
            HomeActivity.lastLocationTime = if (location.time > 0) location.time else System.currentTimeMillis()
            HomeViewModel.updateMyPosition(location)
            locationLiveData.value = location
        }
    }
}
