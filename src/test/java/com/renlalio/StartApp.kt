/*
 * Robolectric scenario that boots the app against the StubServer and prints the visible texts of
 * the launcher screen. Server data, permissions, the bound LocationService and fake Wi-Fi results
 * are all set up before the launcher is built, so whatever it starts finds them in place.
 */
package com.renlalio

import android.content.ComponentName
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.service.LocationUpdateService
import com.tallano.location.LocationService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as Android does (the Application, then the launcher activity) with the stand-ins
 * holding a signed-in user and a friend, agrees to the agreement, lets the location service locate
 * through the SDK and the positioning stand-in, and prints the texts the launcher screen shows: the
 * user's own position and the friend list. Run on demand (README), not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Reading TestServer.server also points location.server at it, so UrlUtils.applyServer
        // sends the SDK's requests there.
        val url = TestServer.server.url()
        val app = RuntimeEnvironment.getApplication()
        // the stand-ins hold a signed-in user with one friend; the phone sees Wi-Fi the positioning stand-in knows
        val backend = TestServer.server.backend
        val me = backend.addUser("13800000000")
        val friend = backend.addUser("13900000000")
        backend.addFriend(me, friend)
        backend.recordPosition(friend, 39.9163, 116.3972, "北京市东城区故宫博物院", System.currentTimeMillis())
        // Signs the user in by storing a JSON user record that carries the id the backend
        // returned.
        UserInfo2.updateUserInfo("{\"user_id\":$me,\"user_mobile\":\"13800000000\"}")
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val sdk = Robolectric.setupService(LocationService::class.java)
        // From here on, bindService calls for LocationService receive the binder of the service
        // set up just above.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationService::class.java), sdk.onBind(Intent()))
        // Three access points, all at -55 dBm on 2412 MHz, are what the phone's scan returns.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(
            listOf("02:1a:11:f0:00:01", "02:1a:11:f0:00:02", "66:55:44:33:22:11").map {
                ScanResult().apply { BSSID = it; SSID = "ap"; level = -55; frequency = 2412 }
            })

        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        println("stand-ins at $url; application ${app.javaClass.name}; launcher ${intent?.component?.className}")
        // Without a launcher intent there is nothing to start, and the test ends after printing.
        intent ?: return
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
        // first run: the user agrees to the agreement; the launcher then starts its location service
        ShadowDialog.getLatestDialog()?.findViewById<View>(com.renlalio.baselibrary.R.id.yes)?.performClick()
        // Robolectric only records started services, so the test waits for the start request and
        // then creates and starts LocationUpdateService from that intent.
        TestServer.waitUntil(1000) { shadowOf(app).peekNextStartedService() != null }
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(LocationUpdateService::class.java, it).create().startCommand(0, 1) }
        // Waits up to 20 seconds for HomeActivity.lastLocation to be set.
        TestServer.waitUntil(20000) { HomeActivity.lastLocation != null }
        // A condition that is never true turns waitUntil into a one-second pause that keeps
        // running the main looper, so the screen updates before printing.
        TestServer.waitUntil(1000) { false }
        printTexts(activity.window.decorView, "")
    }

    private fun printTexts(view: View, indent: String) {
        // Hidden views and their subtrees are skipped, and each nesting level adds two spaces of
        // indent.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), "$indent  ")
    }
}
