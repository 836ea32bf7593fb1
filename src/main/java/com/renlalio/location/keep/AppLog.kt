/*
 * Runs the keep-alive setup once: it logs, registers LockReceiver on BaseConstant.context, and
 * starts the job scheduler only from API 21, where JobScheduler exists.
 */
package com.renlalio.location.keep

import android.os.Build
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.iLog

/**
 * 保活：监听亮屏、灭屏和解锁，每次都发出JobService
 */
object AppLog {
    fun init() {
        iLog(this, "保活初始化")
        LockReceiver.registerReceiver(BaseConstant.context)
        if (Build.VERSION.SDK_INT >= 21) {
            JobSchedulerService.startJobScheduler()
        }
    }
}
