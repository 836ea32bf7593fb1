/*
 * Drives friend adding, emergency contacts, red packets, feedback and picture upload under
 * Robolectric against the backend from AppTestKit. Most checks click a button and read the latest
 * toast, so the validation rules are walked one at a time in the order the screen applies them.
 * Membership is switched on with PagerEnum.tryTrial, and the alert prompt through
 * PagerEnum.alert_page ad config; the test resets the alert config and the static
 * showAddFriendDialog flag after using them. Results the backend stores are read back through view
 * model callbacks and waited on.
 */
package com.renlalio.location

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.AppTestKit.dialog
import com.renlalio.location.AppTestKit.login
import com.renlalio.location.AppTestKit.server
import com.renlalio.location.AppTestKit.waitUntil
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.AddLinkManActivity
import com.renlalio.location.activity.CreateRedPacketActivity
import com.renlalio.location.activity.FeedbackActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.activity.PositionHistoryListActivity
import com.renlalio.location.bean.PositionHistoryBean
import com.renlalio.location.model.PositionHistoryViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FriendsPacketTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun logOut() = UserInfo2.logOut()

    /**
     * Validation toasts are read after a 300 ms pause. The text returned is the latest toast,
     * which can come from an earlier step if this click shows none.
     */
    private fun toastAfter(view: View): String? {
        view.performClick()
        waitUntil(300) { false }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun addFriendByPhoneChecksTheNumberThenMembershipThenInvites() {
        // Three logins: the second user becomes the friend to add, and the app ends up logged in
        // as the third.
        login()
        val friendMobile = UserInfo2.run { login(); userInfo!!.user_mobile!! }
        login()
        val activity = Robolectric.buildActivity(AddFriendsActivity::class.java, AddFriendsActivity.getIntent(app)).setup().get()
        val input = activity.findViewById<EditText>(R.id.inputPhoneNumber)
        val add = activity.findViewById<View>(R.id.addFriendBtn)
        // The number checks run in order: empty, then a non-digit, then fewer than 11 digits, each
        // with its own toast.
        for ((phone, tip) in listOf("" to "请输入手机号码", "1380013800a" to "请输入正确的手机号", "1380013800" to "请输入11位手机号码")) {
            input.setText(phone)
            assertEquals(tip, toastAfter(add))
        }
        input.setText(friendMobile)
        add.performClick()
        // A valid number from a non-member opens the membership screen instead of sending a
        // request.
        assertEquals(OpenMemberActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // with the alert switch on, a non-member is sent back to the home screen's prompt
        PagerEnum.alert_page.putAdConfig("{\"native_screen\":{\"status\":true,\"times\":10}}")
        add.performClick()
        assertTrue(activity.isFinishing && AddFriendsActivity.showAddFriendDialog.value == true)
        // Both the config and the static flag are reset so that the member path below, and later
        // tests, start clean.
        PagerEnum.alert_page.putAdConfig("{}")
        AddFriendsActivity.showAddFriendDialog.value = false

        // A trial makes the user a member, so the same click now shows a confirm dialog that sends
        // the request.
        PagerEnum.tryTrial { _, _ -> }
        add.performClick()
        dialog.findViewById<View>(R.id.confirm).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "好友申请信息发送成功" })
    }

    @Test
    fun addFriendByShareLink() {
        login()
        PagerEnum.tryTrial { _, _ -> }
        // The true flag opens the share dialog straight away instead of the phone form.
        val activity = Robolectric.buildActivity(AddFriendsActivity::class.java, AddFriendsActivity.getIntent(app, true)).setup().get()
        assertTrue(waitUntil { dialog.findViewById<View>(R.id.confirm) != null && dialog.isShowing })
        dialog.findViewById<View>(R.id.confirm).performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text carries the download link with this user_type query.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/download?user_type=21"))
    }

    @Test
    fun emergencyContactAddedByNumber() {
        login()
        PagerEnum.tryTrial { _, _ -> }
        val activity = Robolectric.buildActivity(AddLinkManActivity::class.java).setup().get()
        val phone = activity.findViewById<EditText>(R.id.phoneEdit)
        phone.setText("139000000")
        // A 9-digit number is refused; the 11-digit number below is saved, and the screen finishes
        // with its RESULT_CODE.
        assertEquals("请输入11位手机号码", toastAfter(activity.findViewById(R.id.confirmAddTV)))
        phone.setText("13900000077")
        activity.findViewById<View>(R.id.confirmAddTV).performClick()
        assertTrue(waitUntil { activity.isFinishing })
        assertEquals(AddLinkManActivity.RESULT_CODE, shadowOf(activity).resultCode)
    }

    @Test
    fun redPacketFeeChecksAndUnpaidOrder() {
        val userId = login()
        val activity = Robolectric.buildActivity(CreateRedPacketActivity::class.java).setup().get()
        val money = activity.findViewById<EditText>(R.id.money)
        val payMoney = activity.findViewById<TextView>(R.id.payMoney)
        // The fee is not a fixed rate: 10 adds 1.00, 18 adds nothing and 2.09 adds 0.20, as the
        // three checks show.
        money.setText("10")
        assertEquals("您需要支付11.00元(手续费1.00元)", payMoney.text.toString())
        money.setText("18")
        assertEquals("您需要支付18.00元(手续费0.00元)", payMoney.text.toString())
        money.setText("2.09")
        assertEquals("您需要支付2.29元(手续费0.20元)", payMoney.text.toString())

        val send = activity.findViewById<View>(R.id.sendRedPacked)
        // The agreement box starts checked: one click unchecks it to get the agreement toast, and
        // the second click checks it again.
        activity.findViewById<View>(R.id.protocol).performClick()
        assertEquals("请先同意“定位协议”", toastAfter(send))
        activity.findViewById<View>(R.id.protocol).performClick()
        assertEquals("请输入TA的昵称", toastAfter(send))
        activity.findViewById<EditText>(R.id.sendName).setText("13900000001")
        money.setText("200.5")
        // 200.5 exceeds the 200 yuan cap; the amount then goes back to 2.09 for the real send.
        assertEquals("红包金额必须小于等于200元", toastAfter(send))
        money.setText("2.09")
        send.performClick()
        // Sending creates an unpaid order whose number starts with RED_<userId>_; the test pays it
        // itself through the backend.
        assertTrue(waitUntil { server.backend.lastOrder(userId.toLong())?.startsWith("RED_${userId}_") == true })
        assertTrue(server.backend.payOrder(server.backend.lastOrder(userId.toLong())))
        var sent: PositionHistoryBean? = null
        PositionHistoryViewModel().requestRedPacketList({ sent = it.single() }, {})
        assertTrue(waitUntil { sent != null })
        // The list shows what the sender paid, fee included, and what the friend receives: 2.29
        // less the 0.20 fee is 2.09.
        assertEquals(listOf("2.29", "2.09"), listOf(sent!!.user_send_money, sent!!.fred_receive_money))

        activity.findViewById<View>(R.id.toRedList).performClick()
        val list = shadowOf(activity).nextStartedActivity
        assertEquals(PositionHistoryListActivity::class.java.name, list.component!!.className)
        // Opening the list also finishes the red packet screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun feedbackCopiesTheAddressAndOpensTheServicePage() {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // The copy icon puts the shown address on the clipboard as the first clip item.
        activity.findViewById<View>(R.id.endIcon2).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("support@feedback.example", clip.getItemAt(0).text.toString())
        activity.findViewById<View>(R.id.sendQQ).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://kefu.example/webim/im.html"))
    }

    @Test
    fun pictureIsUploadedToObjectStorage() {
        // A small file with a .png name and a few bytes is enough for the upload.
        val file = File(app.cacheDir, "p.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)) }
        login()
        var path: String? = null
        val before = System.currentTimeMillis()
        // The success callback receives the path on the storage service; path stays null until
        // that callback runs.
        OSSUtils.pushFile(file, { _, servicePath -> path = servicePath }, {})
        // the key starts with the time to the second
        val stamps = listOf(before, System.currentTimeMillis()).map { SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(it) }
        assertTrue(waitUntil(15000) { path != null })
        assertTrue(path!!, path!!.startsWith("/userUpload/") && path!!.endsWith(".png"))
        // The text between the prefix and the first underscore is the upload time to the second.
        assertTrue(path!!, path!!.removePrefix("/userUpload/").substringBefore("_") in stamps)
        // The object must exist in the backend's storage under that path.
        assertTrue(server.backend.hasObject(path!!))
    }
}
