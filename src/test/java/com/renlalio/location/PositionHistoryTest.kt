package com.renlalio.location

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.location.AppTestKit.dialog
import com.renlalio.location.AppTestKit.login
import com.renlalio.location.AppTestKit.server
import com.renlalio.location.AppTestKit.text
import com.renlalio.location.AppTestKit.waitUntil
import com.renlalio.location.activity.PositionHistoryListActivity
import com.renlalio.location.activity.PositionHistoryListActivity.HistoryType
import com.renlalio.location.model.CreatePictureViewModel
import com.renlalio.location.model.CreateRedPacketViewModel
import com.renlalio.mybase.AppApplication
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

@RunWith(RobolectricTestRunner::class)
@Config(application = AppApplication::class)
class PositionHistoryTest {

    @After
    fun logOut() = UserInfo2.logOut()

    @Test
    fun redPacketsThenPicturesWithRedDotsShareRefundAndDelete() {
        val userId = login()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var refused = ""
        // WeChat red packets are not open yet: the order is made and waits unpaid; the test pays it
        CreateRedPacketViewModel().sendRedPackPosition(host, "13900000001", "生日快乐", 1000, PayType.wx, {}, { refused = it })
        assertTrue(waitUntil { refused.isNotEmpty() })
        assertTrue(server.backend.payOrder(server.backend.lastOrder(userId.toLong())))
        var pictureId = 0
        CreatePictureViewModel().sendPicturePosition("小明", "在公园", "/userUpload/a.jpg", { pictureId = it }, {})
        assertTrue(waitUntil { pictureId != 0 })

        val intent = PositionHistoryListActivity.getIntent(RuntimeEnvironment.getApplication(), HistoryType.picture, ShareAppType.phone)
        val activity = Robolectric.buildActivity(PositionHistoryListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.historyRecycler)
        val redDot = activity.findViewById<View>(R.id.historyRedDot)
        assertTrue(waitUntil { text(list).contains("小明") && redDot.visibility == View.VISIBLE })
        assertFalse(text(list).contains("生日快乐"))

        activity.findViewById<View>(R.id.historyTabAll).performClick()
        assertEquals(View.GONE, redDot.visibility)
        assertTrue(waitUntil { text(list).contains("生日快乐") && text(list).contains("小明") })
        assertTrue(text(list).indexOf("生日快乐") < text(list).indexOf("小明"))
        fun row(label: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { text(it).contains(label) }

        row("生日快乐").findViewById<View>(R.id.historyShare).performClick()
        assertTrue(waitUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals("13900000001", sms.getStringExtra("address"))
        assertTrue(sms.getStringExtra("sms_body")!!.contains("/download"))

        row("生日快乐").findViewById<View>(R.id.historyAction).performClick()
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { text(row("生日快乐")).contains("已退款") })
        row("小明").findViewById<View>(R.id.historyAction).performClick()
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { !text(list).contains("小明") })
    }
}
