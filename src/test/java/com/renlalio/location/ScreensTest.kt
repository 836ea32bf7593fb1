package com.renlalio.location

import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.AppTestKit.dialog
import com.renlalio.location.AppTestKit.login
import com.renlalio.location.AppTestKit.server
import com.renlalio.location.AppTestKit.text
import com.renlalio.location.AppTestKit.waitUntil
import com.renlalio.location.activity.AddAddressActivity
import com.renlalio.location.activity.FeedbackActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.RailAddressActivity
import com.renlalio.location.activity.SendFeedbackActivity
import com.renlalio.location.activity.UseTutorialsActivity
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.RailAddressViewModel
import com.renlalio.mybase.AppApplication
import org.junit.After
import org.junit.Assert.assertEquals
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
class ScreensTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun logOut() = UserInfo2.logOut()

    @Test
    fun feedbackIsMailedFromTheFeedbackScreen() {
        login()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.findViewById<View>(R.id.sendFeedback).performClick()
        val next = shadowOf(feedback).nextStartedActivity
        assertEquals(SendFeedbackActivity::class.java.name, next.component!!.className)
        val send = Robolectric.buildActivity(SendFeedbackActivity::class.java, next).setup().get()
        send.findViewById<EditText>(R.id.feedbackContent).setText("太短")
        send.findViewById<View>(R.id.submitFeedback).performClick()
        assertEquals("请输入至少5个字的反馈内容", ShadowToast.getTextOfLatestToast())
        send.findViewById<EditText>(R.id.feedbackContent).setText("锁屏后轨迹断断续续")
        send.findViewById<EditText>(R.id.feedbackContact).setText("13800000000")
        send.findViewById<View>(R.id.submitFeedback).performClick()
        val mail = shadowOf(send).nextStartedActivity
        assertEquals("mailto:support@feedback.example", mail.dataString)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("锁屏后轨迹断断续续\n\n联系方式：13800000000"))
        assertTrue(send.isFinishing)
    }

    @Test
    fun tutorialsOpenWhenATrackIsEmpty() {
        val userId = login()
        val track = Robolectric.buildActivity(FriendTrackActivity::class.java, FriendTrackActivity.getIntent(app, userId)).setup().get()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.seeTutorials) != null })
        dialog.findViewById<View>(R.id.seeTutorials).performClick()
        val next = shadowOf(track).nextStartedActivity
        assertEquals(UseTutorialsActivity::class.java.name, next.component!!.className)
        val tutorials = Robolectric.buildActivity(UseTutorialsActivity::class.java, next).setup().get()
        tutorials.findViewById<View>(R.id.toAppSettings).performClick()
        val settings = shadowOf(tutorials).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun railsListDeleteByLongClickThenAdd() {
        val userId = login()
        val friendMobile = AppTestKit.friend(userId, "北京四中")
        val friend = UserBean().apply { user_id = server.backend.addUser(friendMobile).toInt(); user_mobile = friendMobile }
        var added = false
        RailAddressViewModel().requestAddRail(userId, friend.user_id, UserInfo2.userInfo!!.user_mobile!!, friendMobile, 200,
            "学校", "116.40", "39.91", "北京四中", { added = true }, {})
        assertTrue(waitUntil { added })

        val rails = Robolectric.buildActivity(RailAddressActivity::class.java, RailAddressActivity.getIntent(app, friend)).setup().get()
        val list = rails.findViewById<RecyclerView>(R.id.addressRecycler)
        assertTrue(waitUntil { text(list).contains("学校") && text(list).contains("200m") })
        list.getChildAt(0).performLongClick()
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "删除成功" })
        assertTrue(rails.findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView != list)
        waitUntil(500) { false }
        list.getChildAt(0).performClick()
        assertEquals(AddAddressActivity::class.java.name, shadowOf(rails).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun screenBroadcastSchedulesTheKeepAliveJob() {
        val jobs = app.getSystemService(JobScheduler::class.java)
        assertEquals(12, jobs.allPendingJobs.single().id)
        jobs.cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitUntil(500) { false }
        assertEquals(12, jobs.allPendingJobs.single().id)
    }
}
