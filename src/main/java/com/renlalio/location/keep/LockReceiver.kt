package com.renlalio.location.keep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.renlalio.baselibrary.utils.iLog

class LockReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        iLog(this,"屏幕广播")
        // JobScheduler needs API 21, so older devices skip scheduling entirely.
        if(Build.VERSION.SDK_INT>=21){
            JobSchedulerService.startJobScheduler()
        }
    }

    companion object{
        /**
         * A single lazy instance is used, so every call registers the same receiver object.
         */
        private val lockReceiver by lazy {
            LockReceiver()
        }

        fun registerReceiver(context: Context) {
            val filter = IntentFilter().apply {
                // Screen on and off broadcasts reach only receivers registered at runtime like
                // this one, not those declared in the manifest.
                addAction("android.intent.action.SCREEN_ON")
                addAction("android.intent.action.SCREEN_OFF")
                addAction("android.intent.action.USER_PRESENT")
            }
            context.registerReceiver(lockReceiver, filter)
        }

        fun unregisterReceiver(context: Context) {
        }
    }
}
