/*
 * Tracks live activities in creation order. Created activities are appended, destroyed ones are
 * removed, and the last one in the list is reported as the top. The framework delivers these
 * callbacks only after the shared instance is registered with
 * Application.registerActivityLifecycleCallbacks.
 */
package com.renlalio.baselibrary

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 记录存活的Activity，最上层的为topActivity
 */
class LifecycleCallbacks private constructor() : Application.ActivityLifecycleCallbacks {

    val activities = mutableListOf<Activity>()

    /**
     * This is the most recently created activity that is still alive, not the most recently
     * resumed one. It is null when the list is empty.
     */
    val topActivity: Activity? get() = activities.lastOrNull()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        /**
         * lazy creates one instance per process, on first access.
         */
        val instance by lazy { LifecycleCallbacks() }
    }
}
