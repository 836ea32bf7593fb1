/*
 * Drives HomeActivity, the launcher screen, through its friend list, entries, messages, emergency
 * contacts, permissions and history under Robolectric against the backend from AppTestKit. Each
 * test logs in and seeds the backend first, then starts home with startHome. startHome switches
 * off the entry pay prompt, grants or withholds location permission and accepts the agreement
 * dialog. The activity is kept in controller so tearDown can run it down and log out. Screens that
 * home starts are checked with opens, which consumes the started intent; screens whose result
 * matters are built from that intent, and their result is handed back with receiveResult.
 */
package com.renlalio.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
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
import com.renlalio.baselibrary.PrivacyStatementActivity
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.location.activity.AddConcernActivity
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.AddLinkManActivity
import com.renlalio.location.activity.CreatePictureActivity
import com.renlalio.location.activity.FeedbackActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.activity.PositionHistoryListActivity
import com.renlalio.location.activity.PreviewFriendTrackActivity
import com.renlalio.location.activity.QuestionActivity
import com.renlalio.location.activity.RailAddressActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.bean.PathBean
import com.renlalio.location.bean.UrgentBean
import com.renlalio.location.model.CreatePictureViewModel
import com.renlalio.location.model.FriendTrackViewModel
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.UrgentViewModel
import com.renlalio.location.service.LocationUpdateService
import com.tallano.location.LocationService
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Null until startHome runs, so tearDown drives the lifecycle only of a home that was actually
     * started.
     */
    private var controller: ActivityController<HomeActivity>? = null

    @After
    fun tearDown() {
        // Pause, stop and destroy run in the platform's order; the safe calls skip them when no
        // home was started.
        controller?.pause()?.stop()?.destroy()
        UserInfo2.logOut()
    }

    /** Starts the launcher as Android would and agrees to the agreement when it is asked. */
    private fun startHome(granted: Boolean = true): HomeActivity {
        // Turns the entry pay prompt off so that no pay prompt appears when home starts.
        AppTestKit.entryPay(false)
        if (granted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Uses the launcher intent from the manifest, so home starts the way the system starts the
        // app.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        val home = controller!!.get()
        // Accepts the agreement dialog if one is showing; the safe calls do nothing when none is.
        ShadowDialog.getLatestDialog()?.findViewById<View>(com.renlalio.baselibrary.R.id.yes)?.performClick()
        return home
    }

    /**
     * All the text in the friend list, one text per line.
     */
    private fun friends(home: HomeActivity) = text(home.findViewById<View>(R.id.friendRecycler))

    /**
     * Waits until some laid-out row holds label, then returns the first such row; rows that are
     * not laid out are never searched.
     */
    private fun rowOf(home: HomeActivity, label: String): View {
        val recycler = home.findViewById<RecyclerView>(R.id.friendRecycler)
        assertTrue(waitUntil { text(recycler).contains(label) })
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { text(it).contains(label) }
    }

    @Test
    fun launcherShowsOwnPositionFromTheLocationServiceAndFriends() {
        val userId = login()
        friend(userId, "北京站")
        // Binds the location service in place: bindService for its component returns this
        // instance's binder, because Robolectric does not start bound services by itself.
        val locationService = Robolectric.buildService(LocationService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationService::class.java),
            locationService.get().onBind(Intent()))
        // Fixed Wi-Fi scan results for the location service to work from.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(
            listOf("02:1a:11:f0:00:01", "02:1a:11:f0:00:02", "66:55:44:33:22:11").map {
                ScanResult().apply { BSSID = it; SSID = "ap"; level = -55; frequency = 2412 }
            })

        val home = startHome()
        assertEquals(HomeActivity::class.java, BaseConstant.homeActivityCls)
        // Home starts LocationUpdateService, but Robolectric only records the start, so the
        // service is built and started by hand from the recorded intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationUpdateService::class.java.name, started.component!!.className)
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        val updates = Robolectric.buildService(LocationUpdateService::class.java, started).create().startCommand(0, 1)

        rowOf(home, "北京站")
        // Allows up to 20 s for the position to be resolved and shown on home.
        assertTrue(waitUntil(20000) { home.findViewById<TextView>(R.id.myPosition).text.contains("天安门") })
        // The friend list shows the same address that HomeActivity.lastLocation holds, so one
        // position feeds both.
        assertTrue(friends(home).contains("最后位置:${HomeActivity.lastLocation!!.address}"))
        // reported as the user's own: the track holds it
        var track = listOf<PathBean>()
        // A track for the user's own id, read from a minute before now to a second after, must
        // hold the position the update service reported.
        FriendTrackViewModel().requestFriendTrack(userId, userId, System.currentTimeMillis() - 60000, System.currentTimeMillis() + 1000, { track = it }, {})
        assertTrue(waitUntil { track.isNotEmpty() })
        // Both services are destroyed so they stop before the next test.
        updates.destroy()
        locationService.destroy()
    }

    @Test
    fun friendRemarksNotSeeAndDelete() {
        val userId = login()
        friend(userId, "西单")
        val home = startHome()
        val row = rowOf(home, "西单")
        // Tapping the name opens a dialog with a text field for the remark.
        row.findViewById<View>(R.id.friendItemName).performClick()
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("老王")
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "修改成功" })
        assertTrue(friends(home).contains("老王"))

        rowOf(home, "老王").findViewById<View>(R.id.friendItemSetting).performClick()
        // Item 1 of the settings list turns off this friend's permission, which
        // friendHavePermission then reports.
        alert.listView.performItemClick(null, 1, 0)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "设置成功" })
        assertFalse(HomeViewModel.userDataModel.value!!.first { it.remark == "老王" }.friendHavePermission())

        rowOf(home, "老王").findViewById<View>(R.id.friendItemSetting).performClick()
        // Item 2 deletes the friend once the confirm dialog's positive button is pressed.
        alert.listView.performItemClick(null, 2, 0)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { !friends(home).contains("老王") })
        // Recreating reloads the list from the backend; the friend must not come back within 1 s.
        home.recreate()
        assertFalse(waitUntil(1000) { friends(home).contains("西单") })
    }

    private fun opens(home: HomeActivity, cls: Class<*>) {
        // Waits up to 2 s for a start, then takes that start off the queue so the next call sees
        // the one after it.
        assertTrue(waitUntil(2000) { shadowOf(home).peekNextStartedActivity() != null })
        assertEquals(cls.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    /**
     * A ClassCastException here means the latest dialog is not an AlertDialog.
     */
    private val alert get() = dialog as AlertDialog

    @Test
    fun entriesOpenTheirScreens() {
        val userId = login()
        friend(userId, "王府井")
        val home = startHome()
        // Each entry must start its screen; history opens the membership screen while the user is
        // not a member.
        for ((id, cls) in listOf(R.id.homeAddFriend to AddFriendsActivity::class.java,
                R.id.homePreviewTrack to PreviewFriendTrackActivity::class.java,
                R.id.homeFeedback to FeedbackActivity::class.java, R.id.homeQuestion to QuestionActivity::class.java,
                R.id.homePrivacy to PrivacyStatementActivity::class.java, R.id.homeVip to OpenMemberActivity::class.java,
                R.id.homeHistory to OpenMemberActivity::class.java)) {
            home.findViewById<View>(id).performClick()
            opens(home, cls)
        }
        home.findViewById<View>(R.id.homeRedPacket).performClick()
        // The red packet entry shows a dialog instead of a screen.
        assertTrue(text(dialog.window!!.decorView).contains("开发测试中"))

        // a trial makes the user a member for its time: history, rails and tracks open
        PagerEnum.tryTrial { ok, _ -> assertTrue(ok) }
        home.findViewById<View>(R.id.homeHistory).performClick()
        alert.listView.performItemClick(null, 1, 0)
        opens(home, PositionHistoryListActivity::class.java)
        for ((item, cls) in listOf(3 to RailAddressActivity::class.java, 4 to FriendTrackActivity::class.java)) {
            rowOf(home, "王府井").findViewById<View>(R.id.friendItemSetting).performClick()
            alert.listView.performItemClick(null, item, 0)
            opens(home, cls)
        }
        // The user's own row opens the track screen too.
        rowOf(home, "我自己").performClick()
        opens(home, FriendTrackActivity::class.java)

        // Setting the static flag makes home show its add-friend prompt, whose positive button
        // leads to membership.
        AddFriendsActivity.showAddFriendDialog.value = true
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        opens(home, OpenMemberActivity::class.java)
    }

    @Test
    fun messagesAgreeAndRefuseInvitations() {
        // Each login makes a new user current, so each pair records that user's id and mobile
        // before the next login; me is the last login and stays logged in.
        val inviter = login() to UserInfo2.userInfo!!.user_mobile!!
        val other = login() to UserInfo2.userInfo!!.user_mobile!!
        val me = UserInfo2.run { login(); userInfo!!.user_mobile!! }
        val invites = HomeViewModel()
        for (from in listOf(inviter, other)) {
            var sent = false
            // Each invitation goes from one user's id to me's mobile.
            invites.requestAddFriends(from.first, me, { sent = true }, {})
            assertTrue(waitUntil { sent })
        }
        val home = startHome()
        // Pending invitations turn on the message dot.
        assertTrue(waitUntil { home.findViewById<View>(R.id.homeMessageDot).visibility == View.VISIBLE })
        home.findViewById<View>(R.id.homeMessage).performClick()
        val list = home.findViewById<RecyclerView>(R.id.messageRecycler)
        assertTrue(waitUntil { text(list).contains(inviter.second) && text(list).contains(other.second) })
        fun row(mobile: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { text(it).contains(mobile) }
        row(inviter.second).findViewById<View>(R.id.messageAgree).performClick()
        row(other.second).findViewById<View>(R.id.messageRefuse).performClick()
        // Agree and refuse update each row's state text separately.
        assertTrue(waitUntil { text(row(inviter.second)).contains("已同意") && text(row(other.second)).contains("已拒绝") })
        assertTrue(waitUntil { friends(home).contains(inviter.second) })
        // Only the accepted inviter joins the friend list.
        assertFalse(friends(home).contains(other.second))

        home.onBackPressed()
        // Back closes the message panel rather than the screen, and the dot must not come back
        // within 1 s.
        assertEquals(View.GONE, home.findViewById<View>(R.id.messageContainer).visibility)
        assertFalse(waitUntil(1000) { home.findViewById<View>(R.id.homeMessageDot).visibility == View.VISIBLE })
    }

    @Test
    fun messagesReloadOnEachOpenAndPageAtTheEnd() {
        // 22 users: 21 invitations fill one page of 20 plus one more item, and the 22nd user
        // invites later.
        val inviters = (1..22).map { login() to UserInfo2.userInfo!!.user_mobile!! }
        val me = UserInfo2.run { login(); userInfo!!.user_mobile!! }
        fun invite(from: Int) {
            var sent = false
            HomeViewModel().requestAddFriends(from, me, { sent = true }, {})
            assertTrue(waitUntil { sent })
        }
        inviters.dropLast(1).forEach { invite(it.first) }
        val home = startHome()
        home.findViewById<View>(R.id.homeMessage).performClick()
        val list = home.findViewById<RecyclerView>(R.id.messageRecycler)
        // The first load holds 20 items; scrolling to the end loads the next page, which holds the
        // 21st.
        assertTrue(waitUntil { list.adapter!!.itemCount == 20 })
        list.scrollBy(0, 100000)
        assertTrue(waitUntil { list.adapter!!.itemCount == 21 })

        // A new invitation after the panel has been read turns the dot on again.
        invite(inviters.last().first)
        home.onBackPressed()
        assertTrue(waitUntil { home.findViewById<View>(R.id.homeMessageDot).visibility == View.VISIBLE })
        home.findViewById<View>(R.id.homeMessage).performClick()
        val reopened = home.findViewById<RecyclerView>(R.id.messageRecycler)
        // Reopening loads the list again, so the invitation sent after the first open appears.
        assertTrue(waitUntil { text(reopened).contains(inviters.last().second) })
        home.onBackPressed()
        assertFalse(waitUntil(1000) { home.findViewById<View>(R.id.homeMessageDot).visibility == View.VISIBLE })
    }

    @Test
    fun shareLinkThenLogOffPromptsLogin() {
        login()
        val home = startHome()
        // Share sends text that carries the download link.
        home.findViewById<View>(R.id.homeShare).performClick()
        assertTrue(waitUntil { shadowOf(home).peekNextStartedActivity() != null })
        assertTrue(shadowOf(home).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/download?user_type=21"))

        home.findViewById<View>(R.id.homeLogOff).performClick()
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming log off clears UserInfo2.userInfo.
        assertTrue(waitUntil { UserInfo2.userInfo == null })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.homeLogin).visibility)
        assertTrue(text(dialog.window!!.decorView).contains("请先登录账号"))
        // The login prompt's confirm button opens the phone login screen.
        dialog.findViewById<View>(com.renlalio.baselibrary.R.id.dialogConfirm).performClick()
        opens(home, PhoneLoginActivity::class.java)
    }

    /** From the emergency entry, picks the only friend in AddConcernActivity and hands the result back to home. */
    private fun pickConcern(home: HomeActivity) {
        // The emergency entry shows an AlertDialog whose item 1 starts AddConcernActivity for a
        // result.
        home.findViewById<View>(R.id.homeUrgent).performClick()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        alert.listView.performItemClick(null, 1, 0)
        val pick = shadowOf(home).nextStartedActivityForResult
        val concern = Robolectric.buildActivity(AddConcernActivity::class.java, pick.intent).setup().get()
        val rows = concern.findViewById<RecyclerView>(R.id.careLinkmanRV)
        // The logged-in user has one friend, so exactly one row is expected.
        assertTrue(waitUntil { rows.childCount == 1 })
        rows.getChildAt(0).performClick()
        concern.findViewById<View>(R.id.confirmAddTV).performClick()
        // Hands the concern screen's result code and intent back as the platform would.
        shadowOf(home).receiveResult(pick.intent, shadowOf(concern).resultCode, shadowOf(concern).resultIntent)
    }

    @Test
    fun emergencyContactFromFriendsSendsANonMemberToMembership() {
        val userId = login()
        friend(userId, "景山")
        val home = startHome()
        rowOf(home, "景山")
        pickConcern(home)
        // A non-member is sent to membership and nothing is saved, as the empty list below shows.
        opens(home, OpenMemberActivity::class.java)
        var contacts: List<UrgentBean>? = null
        UrgentViewModel().requestGetUrgentList(userId, { contacts = it }, {})
        assertTrue(waitUntil { contacts != null })
        assertTrue(contacts!!.isEmpty())
    }

    @Test
    fun emergencyContactChosenFromFriendsThenHelpCall() {
        val userId = login()
        val friendMobile = friend(userId, "天坛")
        val home = startHome()
        // A trial makes the user a member before the pick, so the contact is added.
        PagerEnum.tryTrial { ok, _ -> assertTrue(ok) }
        rowOf(home, "天坛")
        pickConcern(home)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "添加成功" })

        home.findViewById<View>(R.id.homeUrgent).performClick()
        assertTrue(waitUntil { text(dialog.window!!.decorView).contains(friendMobile) })
        // With a contact saved, item 2 sends the help message; item 0 opens the screen for adding
        // a contact by number.
        alert.listView.performItemClick(null, 2, 0)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "求助信息已发送" })
        home.findViewById<View>(R.id.homeUrgent).performClick()
        assertTrue(waitUntil { alert.isShowing })
        alert.listView.performItemClick(null, 0, 0)
        opens(home, AddLinkManActivity::class.java)
    }

    @Test
    fun locationAskedAfterAgreementRefusedThenGranted() {
        login()
        val home = startHome(granted = false)
        // Without permission, home explains after the agreement why it needs location, and the
        // positive button asks for both permissions.
        assertTrue(text(dialog.window!!.decorView).contains(home.getString(R.string.home_location_permission)))
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { shadowOf(home).lastRequestedPermission != null })
        val ask = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), ask.requestedPermissions.toList())
        // The shadow's grants are changed to match each answer before the result is delivered, so
        // a later permission check agrees with that answer.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        // Denied: no service is started.
        assertNull(shadowOf(app).peekNextStartedService())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        // Granted: the location update service starts.
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun emergencyContactDeletedFromTheDialog() {
        val userId = login()
        var added = false
        // The contact is saved directly through the view model before home starts.
        UrgentViewModel().requestAddUrgent(userId, "13912345678", { added = true }, {})
        assertTrue(waitUntil { added })
        val home = startHome()
        home.findViewById<View>(R.id.homeUrgent).performClick()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog() is AlertDialog && text(dialog.window!!.decorView).contains("13912345678") })
        // alert is read again on each use, so each click goes to the latest dialog: first item 3,
        // then item 0, then the positive button.
        alert.listView.performItemClick(null, 3, 0)
        alert.listView.performItemClick(null, 0, 0)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "删除成功" })
        // Kept so the reopened dialog can be told apart from the old one.
        val before = dialog
        home.findViewById<View>(R.id.homeUrgent).performClick()
        assertTrue(waitUntil { dialog !== before })
        assertFalse(text(dialog.window!!.decorView).contains("13912345678"))
    }

    /** From home a member opens the history with the share app chosen by label. */
    private fun openHistory(home: HomeActivity, label: String): PositionHistoryListActivity {
        // Membership is needed for history to show its list of share apps.
        PagerEnum.tryTrial { ok, _ -> assertTrue(ok) }
        home.findViewById<View>(R.id.homeHistory).performClick()
        // Picks the item whose label matches; first() throws if no item has that label.
        alert.listView.performItemClick(null, (0 until alert.listView.count).first { alert.listView.getItemAtPosition(it) == label }, 0)
        // The history screen is built from the intent that home started.
        return Robolectric.buildActivity(PositionHistoryListActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    @Test
    fun historyShareGoesByTheAppChosenAtHome() {
        login()
        var sent = false
        // One picture position is sent first so the history has a row to share.
        CreatePictureViewModel().sendPicturePosition("小明", "在公园", "/userUpload/a.jpg", { sent = true }, {})
        assertTrue(waitUntil { sent })
        // Registers an activity for plain-text ACTION_SEND in the chosen app's package, so the
        // package manager reports that app as able to share.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq").setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.tencent.mobileqq"; name = "Share" } })
        val history = openHistory(startHome(), "QQ")
        val list = history.findViewById<RecyclerView>(R.id.historyRecycler)
        assertTrue(waitUntil { text(list).contains("小明") })
        list.getChildAt(0).findViewById<View>(R.id.historyShare).performClick()
        assertTrue(waitUntil { shadowOf(history).peekNextStartedActivity() != null })
        // The share intent is addressed to the package of the app chosen at home.
        assertEquals("com.tencent.mobileqq", shadowOf(history).nextStartedActivity.`package`)
    }

    @Test
    fun picturePositionSentFromTheHistoryPictureTab() {
        login()
        val history = openHistory(startHome(), "微信")
        // The picture tab's add button starts the create screen for a result.
        history.findViewById<View>(R.id.historyTabPicture).performClick()
        history.findViewById<View>(R.id.historyAddPicture).performClick()
        val open = shadowOf(history).nextStartedActivityForResult
        val page = Robolectric.buildActivity(CreatePictureActivity::class.java, open.intent).setup().get()
        page.findViewById<View>(R.id.sendPicture).performClick()
        // Sending without a nickname is refused.
        assertEquals("请输入TA的昵称", ShadowToast.getTextOfLatestToast())
        page.findViewById<EditText>(R.id.pictureNick).setText("小红")
        page.findViewById<EditText>(R.id.pictureRemark).setText("在西湖")
        page.findViewById<View>(R.id.pictureChoose).performClick()
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val uri = Uri.parse("content://media/external/images/media/7")
        // A real 40 by 30 PNG, served for this content URI by the shadow content resolver, so the
        // screen can decode it.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
        // The picker's result carries the image URI as its data.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(waitUntil { page.findViewById<ImageView>(R.id.pictureImage).drawable != null })
        page.findViewById<View>(R.id.sendPicture).performClick()
        // Allows up to 15 s for the upload and send; the screen finishes once the picture is sent.
        assertTrue(waitUntil(15000) { page.isFinishing })
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())
        // Handing the result back makes the history show the new entry.
        shadowOf(history).receiveResult(open.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        assertTrue(waitUntil { text(history.findViewById<View>(R.id.historyRecycler)).contains("照片定位 → 小红") })
    }
}
