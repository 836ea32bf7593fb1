/*
 * Robolectric tests that drive the base library's activities, dialogs and helpers and check the
 * effects on views, toasts, started intents, UserInfo2 and the StubServer's recorded state. Users
 * are created through the server's backend and signed in by storing their JSON record, and every
 * test ends logged out.
 */
package com.renlalio.baselibrary

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.TestServer
import com.renlalio.baselibrary.annotation.BindIntentData
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.AdKeyEnum
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.bindIntentData
import com.renlalio.baselibrary.widget.ActionBar
import com.renlalio.mybase.BuildConfig
import com.renlalio.stub.CarrierAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class BaseLibraryTest {

    /**
     * JUnit builds a new instance for each test, so each test reads TestServer.server again and
     * re-points location.server.
     */
    private val server = TestServer.server
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test so a signed-in user never carries over into the next one.
     */
    @After
    fun logOut() {
        UserInfo2.logOut()
    }

    private fun login(mobile: String) {
        // Registers the mobile with the backend and signs in as the id it returns.
        val id = server.backend.addUser(mobile)
        UserInfo2.updateUserInfo("{\"user_id\":$id,\"user_mobile\":\"$mobile\"}")
    }

    @Test
    fun privacyStatementShowsAppNameAndCopiesOnLongPress() {
        val activity = Robolectric.buildActivity(PrivacyStatementActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.privacyTitle)
        assertTrue(title.text.contains(BaseConstant.appName))
        // A long press copies the title, a blank line and the body to the clipboard; the checks
        // cover the start and a later paragraph.
        title.performLongClick()
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val text = clip.getItemAt(0).text.toString()
        assertTrue(text.startsWith(title.text.toString() + "\n\n"))
        assertTrue(text.contains(activity.findViewById<TextView>(R.id.privacyContentText5).text))
    }

    @Test
    fun agreementIsAskedOnceAndDecliningFinishes() {
        val first = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var agreed = 0
        AgreementDialog.showDialog(first) { agreed++ }
        // Declining finishes the activity, never calls the callback and records nothing, which is
        // why the second activity is asked again.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.no).performClick()
        assertTrue(first.isFinishing)
        assertEquals(0, agreed)

        val second = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        AgreementDialog.showDialog(second) { agreed++ }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.agreementContent).text.contains("《隐私政策》"))
        // Agreeing calls the callback once. Later showDialog calls run the callback at once
        // without a new dialog, since the latest dialog is still the old one.
        dialog.findViewById<TextView>(R.id.yes).performClick()
        assertEquals(1, agreed)
        AgreementDialog.showDialog(second) { agreed++ }
        assertEquals(2, agreed)
        assertTrue(dialog === ShadowDialog.getLatestDialog())
    }

    @Test
    fun webViewOpensAddressAndProtocolPages() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        WebViewActivity.gotoWebView(activity, "https://example.com/page")
        val intent = shadowOf(activity).nextStartedActivity
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The page is loaded by the WebView that is the first child of the content view.
        assertEquals("https://example.com/page", shadowOf(web.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView).lastLoadedUrl)

        WebViewActivity.gotoProtocolText(activity, WebViewActivity.ProtocolEnum.pp)
        val browse = shadowOf(activity).nextStartedActivity
        // Protocol texts open in an outside viewer instead: an ACTION_VIEW intent whose address
        // carries content_type=pp and a channel parameter.
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertTrue(browse.dataString!!.contains("content_type=pp"))
        assertTrue(browse.dataString!!.contains("channel=_vivo"))
    }

    @Test
    fun smsLoginGetsCodeAndLogsIn() {
        val activity = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
        val phone = activity.findViewById<EditText>(R.id.inputPhoneNumber)
        phone.setText("1390000001")
        activity.findViewById<TextView>(R.id.getVerifyCode).performClick()
        // Ten digits are rejected with a toast asking for an 11-digit number, before any code is
        // requested.
        assertEquals("请输入11位的手机号", ShadowToast.getTextOfLatestToast())

        phone.setText("13900000011")
        activity.findViewById<TextView>(R.id.getVerifyCode).performClick()
        // Both the server-side code and the success toast arrive asynchronously, hence the waits.
        assertTrue(TestServer.waitUntil { server.backend.lastCode("13900000011") != null })
        assertTrue(TestServer.waitUntil { ShadowToast.getTextOfLatestToast() == "验证码已成功发送到你的手机上" })

        // With the protocol view clicked but no code typed, login is refused and UserInfo2 stays
        // empty.
        activity.findViewById<android.view.View>(R.id.protocol).performClick()
        activity.findViewById<TextView>(R.id.toLogin).performClick()
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        assertNull(UserInfo2.userInfo)

        // Types the code the backend recorded for this number; a successful login stores the user
        // and closes the screen.
        activity.findViewById<EditText>(R.id.yzmEdit).setText(server.backend.lastCode("13900000011"))
        activity.findViewById<TextView>(R.id.toLogin).performClick()
        assertTrue(TestServer.waitUntil { UserInfo2.userInfo != null })
        assertEquals("13900000011", UserInfo2.userInfo!!.user_mobile)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun oneClickLoginFallsBackToSmsLoginOrLogsInWithToken() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Without a carrier token, one-click login falls back to starting PhoneLoginActivity.
        OneClickLogin(activity).getLoginToken()
        assertEquals(PhoneLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        server.backend.registerOneClickToken("token-1", "13900000012")
        // With a token the backend knows, login completes for that token's number and no activity
        // is started.
        CarrierAuth.handToken("token-1")
        OneClickLogin(activity).getLoginToken()
        assertTrue(TestServer.waitUntil { UserInfo2.userInfo != null })
        assertEquals("13900000012", UserInfo2.userInfo!!.user_mobile)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun oneClickOnSmsLoginWithoutTokenSaysSoAndStays() {
        val activity = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
        // On the SMS screen itself, a missing token only shows a toast and starts nothing.
        activity.findViewById<TextView>(R.id.oneLogin).performClick()
        assertEquals("本机号码一键登录不可用，请使用验证码登录", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loadingDialogShowsAndDismisses() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val loading = LoadingDialog(activity).setTitleText("请稍后...")
        loading.show()
        val first = ShadowDialog.getLatestDialog()
        // After two shows the newest dialog is showing; one dismiss hides both dialogs and the
        // LoadingDialog itself.
        loading.show()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && loading.isShowing)
        assertEquals("请稍后...", dialog.findViewById<TextView>(R.id.loading_text).text)
        loading.dismiss()
        assertFalse(first.isShowing || dialog.isShowing || loading.isShowing)
    }

    @Test
    fun actionBarTakesTitleAndGoesBack() {
        val activity = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
        val bar = activity.findViewById<android.view.ViewGroup>(android.R.id.content).let { findActionBar(it) }!!
        // The initial title comes from PhoneLoginActivity; setTitle replaces it, and goBack
        // finishes the activity.
        assertEquals("手机号登录", bar.findViewById<TextView>(R.id.titleText).text)
        bar.setTitle("登录")
        assertEquals("登录", bar.findViewById<TextView>(R.id.titleText).text)
        bar.findViewById<android.view.View>(R.id.goBack).performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * Depth-first search in child order, so an ActionBar nested inside an earlier child wins over
     * one in a later sibling.
     */
    private fun findActionBar(group: android.view.ViewGroup): ActionBar? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ActionBar) return child
            if (child is android.view.ViewGroup) findActionBar(child)?.let { return it }
        }
        return null
    }

    class InjectedActivity : Activity() {
        /**
         * An explicit key binds the friend_id extra. The bare annotation on name binds the extra
         * named after the property, replacing its default.
         */
        @BindIntentData("friend_id")
        var friendId: Int = 0

        @BindIntentData
        private var name: String? = "none"

        val nameValue get() = name

        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            super.onCreate(savedInstanceState)
            bindIntentData()
        }
    }

    @Test
    fun bindIntentDataFillsAnnotatedFields() {
        val intent = Intent(context, InjectedActivity::class.java).putExtra("friend_id", 7).putExtra("name", "小明")
        val activity = Robolectric.buildActivity(InjectedActivity::class.java, intent).setup().get()
        assertEquals(7, activity.friendId)
        assertEquals("小明", activity.nameValue)
    }

    @Test
    fun adConfigFillsPagesAndKeysAndInstallReportExpiresAfterThreeDays() {
        server.ads.setPage(null, "freetrial_page", true, 300, 0)
        server.ads.setAdKey("kGDTMobSDKAppKey", "gdt-app-7")
        AdUtil.askADConfig(name = "") // answered by an error reply without data
        // A condition that is never true makes this a half-second pause while the error reply is
        // handled.
        TestServer.waitUntil(500) { false }
        AdUtil.askADConfig()
        // Only the second request fills the ad key. The freetrial page then reports time 300 even
        // after channel is switched.
        assertTrue(TestServer.waitUntil { AdKeyEnum.kGDTMobSDKAppKey.keyValue == "gdt-app-7" })
        BaseConstant.channel = "_honor"
        assertEquals(300, PagerEnum.getFreetrialSwitch().time)

        BaseConstant.channel = "_huawei"
        try {
            val before = server.ads.reports().size
            // The install times lie 4 days back (345,600,000 ms) and 2 days back (172,800,000 ms),
            // one older and one newer than three days. Exactly one report reaches the server.
            AdUtil.askIp(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L)
            AdUtil.askIp(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
            assertTrue(TestServer.waitUntil { server.ads.reports().size == before + 1 })
            // The pause and recount show that no second report arrives late.
            Thread.sleep(200)
            assertEquals(before + 1, server.ads.reports().size)
        } finally {
            // Puts channel back to the build flavor, since this test changed a shared value.
            BaseConstant.channel = BuildConfig.FLAVOR
        }
    }

    @Test
    fun trialIsGrantedOncePerUser() {
        val results = mutableListOf<Boolean>()
        // Without a signed-in user the trial is refused; each user then gets it once, and a second
        // try by the same user is refused.
        PagerEnum.tryTrial { ok, _ -> results.add(ok) }
        login("13900000013")
        // isVip is read with no wait, so each trial has taken effect by the time tryTrial returns.
        assertFalse(UserInfo2.isVip())
        PagerEnum.tryTrial { ok, _ -> results.add(ok) }
        assertTrue(UserInfo2.isVip())
        PagerEnum.tryTrial { ok, _ -> results.add(ok) }
        login("13900000014")
        assertFalse(UserInfo2.isVip())
        PagerEnum.tryTrial { ok, _ -> results.add(ok) }
        // Expected callback order: anonymous refusal, first grant, repeat refusal, then the second
        // user's grant.
        assertEquals(listOf(false, true, false, true), results)
    }

    @Test
    fun mainTestPrintsMaskedNumber() {
        val out = ByteArrayOutputStream()
        val old = System.out
        // System.out is swapped to capture MainTest's output and restored in finally, even if main
        // throws.
        System.setOut(PrintStream(out))
        try {
            MainTest.main(arrayOf())
        } finally {
            System.setOut(old)
        }
        // Expects the first three and last four digits with four asterisks between them.
        assertEquals("139****0000", out.toString().trim())
    }
}
