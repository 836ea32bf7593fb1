/*
 * Checks the membership purchase screen and the entry pay prompt against the test backend, driving
 * real activities under Robolectric. Each test logs in, sets the backend pay type before the
 * screen is built, clicks a pay or trial control, and then polls with waitUntil for the backend
 * order, the screen's state or the user's VIP state. In these tests, pay type 1 leaves the WeChat
 * button hidden, 2 shows it as lakala and 3 shows it as app. The logged-in user is shared static
 * state, so it is cleared after every test.
 */
package com.renlalio.location

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.AppTestKit.dialog
import com.renlalio.location.AppTestKit.login
import com.renlalio.location.AppTestKit.server
import com.renlalio.location.AppTestKit.text
import com.renlalio.location.AppTestKit.waitUntil
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.model.OpenMemberViewModel
import com.renlalio.location.model.OpenMemberViewModel.WeChatType
import com.tencent.mm.opensdk.modelpay.PayResp
import com.wpl.location.wxapi.WXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MembershipTest {

    /**
     * UserInfo2 holds the logged-in user across tests, so each test must start logged out or the
     * next login and VIP checks see stale state.
     */
    @After
    fun logOut() = UserInfo2.logOut()

    /**
     * Opens the screen with the given backend pay type and returns it only after the VIP list has
     * loaded the label the tests wait for. Callers that must drive the lifecycle later pass their
     * own controller; otherwise a fresh one is built.
     */
    private fun openMember(payType: Int, controller: ActivityController<OpenMemberActivity> =
            Robolectric.buildActivity(OpenMemberActivity::class.java)): OpenMemberActivity {
        // The pay type is set before setup so it is already in place when the screen first asks
        // for it.
        server.backend.setPayType(null, payType)
        val activity = controller.setup().get()
        assertTrue(waitUntil { text(activity.findViewById<View>(R.id.vipRecycler)).contains("终身") })
        return activity
    }

    // the pay type outlives a test: wait for this test's answer, not the one the last test left
    private fun wxShown(activity: OpenMemberActivity, type: WeChatType) = waitUntil {
        // Both must hold: the static pay type matching alone could still be the previous test's
        // value before the button reacts.
        OpenMemberViewModel.getWeChatPayType().value == type && activity.findViewById<View>(R.id.payWx).visibility == View.VISIBLE
    }

    @Test
    fun vipListAndAlipayOrderStaysUnpaid() {
        val userId = login()
        val activity = openMember(1)
        // With pay type 1 the WeChat button stays gone, leaving only the Ali button.
        assertTrue(waitUntil { activity.findViewById<View>(R.id.payWx).visibility == View.GONE })
        val list = activity.findViewById<RecyclerView>(R.id.vipRecycler)
        // Picks the second plan row before paying.
        list.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.payAli).performClick()
        assertTrue(waitUntil { server.backend.lastOrder(userId.toLong()) != null })
        val order = server.backend.lastOrder(userId.toLong())!!
        // The order name carries the pay channel and the user id; the message shows the name if
        // either is missing.
        assertTrue(order, order.contains("_ALI_") && order.contains("_${userId}_"))
        UserInfo2.visitorLogin()
        // assertFalse on a timed wait means the condition must stay false for the whole second,
        // because the order was never paid.
        assertFalse(waitUntil(1000) { UserInfo2.isVip() })
    }

    @Test
    fun wechatByLakalaCounterThenPaidOrderEndsTheScreen() {
        val userId = login()
        val controller = Robolectric.buildActivity(OpenMemberActivity::class.java)
        server.backend.setPayType(null, 2)
        val activity = controller.setup().get()
        assertTrue(wxShown(activity, WeChatType.lakala))
        assertTrue(waitUntil { text(activity.findViewById<View>(R.id.vipRecycler)).contains("终身") })
        activity.findViewById<View>(R.id.payWx).performClick()
        // peek leaves the started intent in place, so the next line can still take it.
        assertTrue(waitUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val counter = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, counter.action)
        // The lakala path opens the payment counter in a browser, with the order number in the
        // URL.
        assertTrue(counter.dataString!!.contains("/usercenter/payment/counter?order_no="))

        // back from the counter: still unpaid, the screen waits; paid, it ends
        controller.pause().stop().restart().resume()
        // The screen must survive 1.5 s after returning while the order is still unpaid.
        assertFalse(waitUntil(1500) { activity.isFinishing })
        // payOrder must find and settle the order the click created; it is then paid behind the
        // screen's back.
        assertTrue(server.backend.payOrder(server.backend.lastOrder(userId.toLong())))
        assertTrue(waitUntil { activity.isFinishing })
        assertTrue(UserInfo2.isVip())
    }

    @Test
    fun lakalaPaymentOfATrialUserIsSeenAsPaid() {
        val userId = login()
        // The trial makes the user a VIP first, so paying must still be seen as a new payment and
        // not as the existing VIP state.
        PagerEnum.tryTrial { ok, _ -> assertTrue(ok) }
        val controller = Robolectric.buildActivity(OpenMemberActivity::class.java)
        val activity = openMember(2, controller)
        assertTrue(wxShown(activity, WeChatType.lakala))
        activity.findViewById<View>(R.id.payWx).performClick()
        assertTrue(waitUntil { shadowOf(activity).peekNextStartedActivity() != null })
        controller.pause().stop().restart().resume()
        assertFalse(waitUntil(1500) { activity.isFinishing })
        assertTrue(server.backend.payOrder(server.backend.lastOrder(userId.toLong())))
        assertTrue(waitUntil { activity.isFinishing })
        // the user refreshes still in flight land here, not in the next test; the paid expiry stays
        assertFalse(waitUntil(1000) { UserInfo2.userInfo?.vip_expire_time.isNullOrEmpty() })
    }

    @Test
    fun wechatAppPayResultRefreshesTheUser() {
        val userId = login()
        val activity = openMember(3)
        // Pay type 3 selects the in-app WeChat SDK path instead of the counter.
        assertTrue(wxShown(activity, WeChatType.app))
        activity.findViewById<View>(R.id.payWx).performClick()
        // The click registers the stub app id with the pay entry activity, which shows that the
        // SDK request was built.
        assertTrue(waitUntil { WXPayEntryActivity.appid == "wxstubappid" })
        assertTrue(server.backend.payOrder(server.backend.lastOrder(userId.toLong())))

        val result = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // errCode 0 is the WeChat SDK's success code; the order is already paid, so the refresh
        // that follows makes the user a VIP.
        result.onResp(PayResp().apply { errCode = 0 })
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertTrue(result.isFinishing)
        assertTrue(waitUntil { UserInfo2.isVip() })
    }

    @Test
    fun trialOncePerUser() {
        login()
        var activity = openMember(1)
        // The first trial succeeds, shows the congratulation toast, closes the screen and makes
        // the user a VIP.
        activity.findViewById<View>(R.id.tryTrial).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("恭喜您"))
        assertTrue(activity.isFinishing && UserInfo2.isVip())
        activity = openMember(1)
        activity.findViewById<View>(R.id.tryTrial).performClick()
        // A second trial by the same user is refused with this toast.
        assertEquals("每个用户只能申请试用一次", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun entryPayPromptForNonMembersOrdersTheYearMembership() {
        val userId = login()
        // Turns the entry pay prompt on for this run.
        AppTestKit.entryPay(true)
        // Granting location up front keeps the home screen from stopping on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Accepts the first dialog if one is shown; the safe calls let the test go on when none
        // appears.
        ShadowDialog.getLatestDialog()?.findViewById<View>(com.renlalio.baselibrary.R.id.yes)?.performClick()
        // The prompt appears on resume, after the first dialog is gone.
        home.pause().resume()
        val prompt = dialog
        assertNotNull(prompt.findViewById(R.id.enterPayAli))
        prompt.findViewById<View>(R.id.enterPayAli).performClick()
        assertTrue(waitUntil { server.backend.lastOrder(userId.toLong()) != null })
        // The order name is the year plan label, 5, the user id, the channel without its leading
        // underscore, and then ALI.
        assertTrue(server.backend.lastOrder(userId.toLong())!!.startsWith("尊享会员_5_${userId}_${BaseConstant.channel.removePrefix("_")}_ALI_"))
        // Tears the home screen down so it does not outlive the test.
        home.pause().stop().destroy()
    }
}
