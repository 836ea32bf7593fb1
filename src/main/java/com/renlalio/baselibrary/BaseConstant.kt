/*
 * Holds app-wide values: the application context, the build flavour and version name, a fixed
 * studio name, a Handler on the main thread and the entry activity class.
 */
package com.renlalio.baselibrary

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.renlalio.mybase.BuildConfig

object BaseConstant {
    /**
     * This is lateinit, so reading it before it is set throws
     * UninitializedPropertyAccessException. appName reads it on every access.
     */
    lateinit var context: Context

    /** 渠道，即构建的flavour，例如"_vivo" */
    var channel: String = BuildConfig.FLAVOR

    val appName: String get() = context.applicationInfo.loadLabel(context.packageManager).toString()

    val versionName: String = BuildConfig.VERSION_NAME

    const val companyName = "示例工作室"

    val mainHandler = Handler(Looper.getMainLooper())

    /** 入口Activity，由Application设置 */
    var homeActivityCls: Class<out Activity>? = null
}
