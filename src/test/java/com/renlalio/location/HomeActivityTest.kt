package com.renlalio.location

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.AppTestKit.click
import com.renlalio.location.AppTestKit.dialog
import com.renlalio.location.AppTestKit.find
import com.renlalio.location.AppTestKit.friend
import com.renlalio.location.AppTestKit.login
import com.renlalio.location.AppTestKit.server
import com.renlalio.location.AppTestKit.text
import com.renlalio.location.AppTestKit.waitUntil
import com.renlalio.location.activity.AddConcernActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.mybase.AppApplication
import com.tallano.location.LocationService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = AppApplication::class)
class HomeActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun logOut() = UserInfo2.logOut()

    /** Starts the launcher as Android would and agrees to the agreement when it is asked. */
    private fun startHome(): HomeActivity {
        AppTestKit.entryPay(false)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        ShadowDialog.getLatestDialog()?.findViewById<View>(com.renlalio.baselibrary.R.id.yes)?.performClick()
        return home
    }

    private fun friends(home: HomeActivity) = text(home.findViewById<View>(R.id.friendRecycler))

    private fun rowOf(home: HomeActivity, label: String): View {
        val recycler = home.findViewById<RecyclerView>(R.id.friendRecycler)
        assertTrue(waitUntil { text(recycler).contains(label) })
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { text(it).contains(label) }
    }

    @Test
    fun launcherShowsOwnPositionFromTheLocationServiceAndFriends() {
        val userId = login()
        friend(userId, "北京站")
        val locationService = Robolectric.setupService(LocationService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationService::class.java),
            locationService.onBind(Intent()))
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(
            listOf("02:1a:11:f0:00:01", "02:1a:11:f0:00:02", "66:55:44:33:22:11").map {
                ScanResult().apply { BSSID = it; SSID = "ap"; level = -55; frequency = 2412 }
            })

        val home = startHome()
        assertEquals(HomeActivity::class.java, BaseConstant.homeActivityCls)
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationUpdateService::class.java.name, started.component!!.className)
        Robolectric.buildService(LocationUpdateService::class.java, started).create().startCommand(0, 1)

        rowOf(home, "北京站")
        assertTrue(waitUntil(20000) { home.findViewById<TextView>(R.id.myPosition).text.contains("天安门") })
        assertTrue(friends(home).contains("最后位置:${HomeActivity.lastLocation!!.address}"))
    }

    @Test
    fun friendRemarksNotSeeAndDelete() {
        val userId = login()
        friend(userId, "西单")
        val home = startHome()
        val row = rowOf(home, "西单")
        row.findViewById<View>(R.id.friendItemName).performClick()
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("老王")
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "修改成功" })
        assertTrue(friends(home).contains("老王"))

        rowOf(home, "老王").findViewById<View>(R.id.friendItemSetting).performClick()
        (dialog as AlertDialog).listView.performItemClick(null, 1, 0)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "设置成功" })
        assertFalse(HomeViewModel.userDataModel.value!!.first { it.remark == "老王" }.friendHavePermission())

        rowOf(home, "老王").findViewById<View>(R.id.friendItemSetting).performClick()
        (dialog as AlertDialog).listView.performItemClick(null, 2, 0)
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { !friends(home).contains("老王") })
        home.recreate()
        assertFalse(waitUntil(1000) { friends(home).contains("西单") })
    }
}
