/*
 * Broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.renlalio.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AutoStartReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
    }
}
