/*
 * Main screen that shows the user's own position and friends and links to every other feature.
 * Nothing network- or location-related starts until AgreementDialog hands control to
 * afterAgreement. afterAgreement sets up the SDKs, follows position updates and adds two
 * observers: friend data goes into the adapter, and the logged-in user decides between a login
 * prompt and loading friends and messages. Actions that need an account go through withUser, and
 * VIP features go through vipFun. The contact pick and the location permission come back through
 * the overridden callbacks. The message list lives in a panel on this page, and Back closes it
 * before leaving.
 */
package com.renlalio.location.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallano.location.WzLocation
import com.tallano.location.WzLocationClient
import com.renlalio.baselibrary.PrivacyStatementActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.ShareAppType
import com.renlalio.location.TencentUtils
import com.renlalio.location.WechatSendUtils
import com.renlalio.location.adapter.FriendAdapter
import com.renlalio.location.bean.UrgentBean
import com.renlalio.location.bean.UserBean
import com.renlalio.location.fragment.MessageFragment
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MessageViewModel
import com.renlalio.location.model.MyViewModel
import com.renlalio.location.model.OpenMemberViewModel
import com.renlalio.location.model.UrgentViewModel
import com.renlalio.location.openVip
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.shareText
import com.renlalio.location.toSeeFriendTrack
import com.renlalio.location.vipFun
import com.renlalio.mybase.BuildConfig

/**
 * 首页：自己的位置和好友列表，以及进入各个页面的入口
 */
class HomeActivity : AppCompatActivity(R.layout.activity_home) {

    companion object {
        /** LocationUpdateService记录的最后一次定位 */
        var lastLocation: WzLocation? = null
        /**
         * Initialised when the class is loaded, not when a real fix arrives, and stays that way
         * until something updates it.
         */
        var lastLocationTime: Long = System.currentTimeMillis()

        /** AddConcernActivity返回选中好友时的结果码 */
        const val CONCERN_CODE = 120
        /**
         * Request code for the location permission, checked in onRequestPermissionsResult.
         */
        private const val LOCATION_CODE = 121
    }

    /**
     * These ViewModels are scoped to this activity, created on first use and kept across
     * configuration changes.
     */
    private val homeViewModel by lazy { ViewModelProvider(this)[HomeViewModel::class.java] }
    private val myViewModel by lazy { ViewModelProvider(this)[MyViewModel::class.java] }
    private val messageViewModel by lazy { ViewModelProvider(this)[MessageViewModel::class.java] }
    private val urgentViewModel by lazy { ViewModelProvider(this)[UrgentViewModel::class.java] }
    /**
     * A factory is needed because HomeActivityViewModel's constructor takes this activity.
     */
    private val homeActivityViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeActivityViewModel(this@HomeActivity) as T
        })[HomeActivityViewModel::class.java]
    }

    /**
     * Starts with only the user's own entry, so that row shows before any friend data arrives.
     */
    private val friendAdapter by lazy { FriendAdapter(listOf(HomeViewModel.myselfUserBean)) }
    /**
     * Set from requestPermission's return value and again when the permission result grants
     * everything. A user change starts LocationUpdateService only while this is true.
     */
    private var locationGranted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Home is the root page, so its back button is hidden.
        findViewById<View>(R.id.goBack).visibility = View.GONE
        findViewById<RecyclerView>(R.id.friendRecycler).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity)
            adapter = friendAdapter
        }
        initFriendActions()
        initEntries()
        // This lambda is the only path into afterAgreement, so every consent-gated step waits for
        // the dialog's callback.
        AgreementDialog.showDialog(this) { afterAgreement() }
    }

    /**
     * 同意协议后才请求配置、开始定位和加载用户数据
     */
    private fun afterAgreement() {
        // These calls run in this order after consent. The location SDK's privacy flag is set
        // before LocationUpdateService is observed or started below.
        AdUtil.askADConfig()
        AdUtil.askIp(BuildConfig.versionCreateTime)
        OpenMemberViewModel.getWePaySwitch()
        WechatSendUtils.init(applicationContext)
        TencentUtils.init(applicationContext)
        WzLocationClient.setAgreePrivacy(this, true)
        // Each new position updates the position text and the user's own row.
        LocationUpdateService.observe(this) { showMyPosition(it) }
        // 没有定位权限时手机给不出WLAN扫描结果和GNSS，拒绝后不定位
        locationGranted = requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION), getString(R.string.home_location_permission), LOCATION_CODE)

        // Friend lists from HomeViewModel replace the adapter data. Deleting a friend works by
        // setting this same LiveData.
        HomeViewModel.userDataModel.observe(this) { friendAdapter.setData(it) }
        // LiveData replays the current user on subscription, so this runs once right away and
        // again on every login, logout or refresh. Each run also restarts location updates while
        // permission is held.
        UserInfo2.observe(this) { info ->
            if (locationGranted) LocationUpdateService.start(this)
            findViewById<View>(R.id.homeLogin).visibility = if (info == null) View.VISIBLE else View.GONE
            // Logged out: clear friend data and offer login. Logged in: load friends for this
            // user_id and check for unread messages.
            if (info == null) {
                homeViewModel.resetData()
                homeActivityViewModel.showLoginDialog()
            } else {
                homeViewModel.requestFriendData(info.user_id)
                checkNewMessage()
            }
        }
        AddFriendsActivity.showAddFriendDialog.observe(this) {
            if (it == true) {
                // The flag goes back to false before the dialog is built, so a redelivery of true,
                // for example after the activity is recreated, does not show the dialog again.
                AddFriendsActivity.showAddFriendDialog.value = false
                AlertDialog.Builder(this)
                    .setMessage(R.string.home_add_friend_vip_tip)
                    .setPositiveButton(R.string.home_open_vip) { _, _ -> openVip() }
                    .setNegativeButton(R.string.home_cancel, null)
                    .show()
            }
        }
    }

    private fun showMyPosition(location: WzLocation) {
        // home_my_position is formatted with address, latitude and longitude as its three
        // arguments.
        findViewById<TextView>(R.id.myPosition).text =
            getString(R.string.home_my_position, location.address, location.latitude, location.longitude)
        friendAdapter.notifyItemChanged(HomeViewModel.myselfUserBean)
    }

    private fun initFriendActions() {
        // Tapping the user's own entry opens FriendTrackActivity for that user_id, gated by
        // vipFun.
        friendAdapter.myselfAction = { vipFun { startActivity(FriendTrackActivity.getIntent(this, it.user_id)) } }
        // Remarks are only for friends, so a tap on the user's own entry does nothing.
        friendAdapter.reRemarksAction = { if (it != HomeViewModel.myselfUserBean) showRemarksDialog(it) }
        friendAdapter.settingAction = { showSettingDialog(it) }
        friendAdapter.addFriendAction = { startActivity(AddFriendsActivity.getIntent(this)) }
        friendAdapter.urgentAction = { showUrgentDialog() }
    }

    private fun showSettingDialog(friend: UserBean) {
        // The item order must match the when indices below: 0 remarks, 1 see toggle, 2 delete, 3
        // rail, 4 track. The label for 1 is chosen from friendHavePermission when the menu is
        // built.
        val items = arrayOf(
            getString(R.string.home_remarks),
            getString(if (friend.friendHavePermission()) R.string.home_not_see else R.string.home_cancel_not_see),
            getString(R.string.home_delete_friend),
            getString(R.string.home_rail),
            getString(R.string.home_track)
        )
        AlertDialog.Builder(this)
            .setTitle(friend.remark)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showRemarksDialog(friend)
                    1 -> withUser { homeViewModel.requestNotSeeFriends(it, friend, { toast("设置成功") }, { msg -> toast(msg) }) }
                    2 -> confirmDelete(friend)
                    3 -> vipFun { startActivity(RailAddressActivity.getIntent(this, friend)) }
                    4 -> toSeeFriendTrack(friend)
                }
            }
            .show()
    }

    private fun showRemarksDialog(friend: UserBean) {
        // Prefilled with the current remark. The entered text is trimmed before it is sent.
        val edit = EditText(this).apply { setText(friend.remark) }
        AlertDialog.Builder(this)
            .setTitle(R.string.home_remarks)
            .setView(edit)
            .setPositiveButton(R.string.home_confirm) { _, _ ->
                val remark = edit.text.toString().trim()
                withUser {
                    homeViewModel.requestModifyRemarks(it, friend.user_id, remark, {
                        // The local bean changes only after the server accepts, and then only that
                        // friend's row is redrawn.
                        friend.remark = remark
                        friendAdapter.notifyItemChanged(friend)
                        toast("修改成功")
                    }, { msg -> toast(msg) })
                }
            }
            .setNegativeButton(R.string.home_cancel, null)
            .show()
    }

    private fun confirmDelete(friend: UserBean) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.home_delete_friend_tip, friend.remark))
            .setPositiveButton(R.string.home_confirm) { _, _ ->
                withUser {
                    homeViewModel.requestDeleteFriends(it, friend.user_id, {
                        // Builds a new list without the friend, which triggers the observer set in
                        // afterAgreement and resets the adapter. A null list stays null.
                        HomeViewModel.userDataModel.value = HomeViewModel.userDataModel.value?.minus(friend)
                        toast("删除成功")
                    }, { msg -> toast(msg) })
                }
            }
            .setNegativeButton(R.string.home_cancel, null)
            .show()
    }

    /**
     * 紧急联系人：手动添加、从好友中选择、向紧急联系人求助
     */
    private fun showUrgentDialog() {
        // Loads the current contacts first so the title can list their phones. A null phone shows
        // as an empty string.
        withUser { userId ->
            urgentViewModel.requestGetUrgentList(userId, { list ->
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.home_urgent_title, list.joinToString { it.fred_phone ?: "" }))
                    .setItems(resources.getStringArray(R.array.home_urgent_items)) { _, which ->
                        when (which) {
                            // The indices follow the order of entries in home_urgent_items. Choice
                            // 1 returns its pick through onActivityResult with CONCERN_CODE.
                            0 -> startActivity(Intent(this, AddLinkManActivity::class.java))
                            1 -> startActivityForResult(Intent(this, AddConcernActivity::class.java), CONCERN_CODE)
                            2 -> urgentViewModel.requestSendHelp(userId, { toast("求助信息已发送") }, { toast(it) })
                            3 -> showDeleteUrgentDialog(userId, list)
                        }
                    }
                    .show()
            }, { toast(it) })
        }
    }

    private fun showDeleteUrgentDialog(userId: Int, list: List<UrgentBean>) {
        // These strings are both the labels and the values sent on delete, so a contact without a
        // phone is listed and sent as an empty string.
        val phones = list.map { it.fred_phone ?: "" }.toTypedArray()
        AlertDialog.Builder(this)
            .setItems(phones) { _, which ->
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.home_urgent_delete_tip, phones[which]))
                    .setPositiveButton(R.string.home_confirm) { _, _ ->
                        urgentViewModel.requestDeleteUrgent(userId, phones[which], { toast("删除成功") }, { toast(it) })
                    }
                    .setNegativeButton(R.string.home_cancel, null)
                    .show()
            }
            .show()
    }

    private fun initEntries() {
        findViewById<View>(R.id.homeLogin).setOnClickListener { homeActivityViewModel.oneClickLogin.getLoginToken() }
        findViewById<View>(R.id.homeMessage).setOnClickListener { showMessages() }
        findViewById<View>(R.id.homeAddFriend).setOnClickListener { startActivity(AddFriendsActivity.getIntent(this)) }
        findViewById<View>(R.id.homeUrgent).setOnClickListener { showUrgentDialog() }
        findViewById<View>(R.id.homePreviewTrack).setOnClickListener {
            startActivity(Intent(this, PreviewFriendTrackActivity::class.java))
        }
        findViewById<View>(R.id.homeRedPacket).setOnClickListener {
            // getIntent can return null, and then nothing opens.
            CreateRedPacketActivity.getIntent(this)?.let { startActivity(it) }
        }
        findViewById<View>(R.id.homeHistory).setOnClickListener {
            // The chosen index selects the matching ShareAppType, because the labels come from
            // values() in the same order.
            vipFun {
                AlertDialog.Builder(this)
                    .setTitle(R.string.home_share_app)
                    .setItems(ShareAppType.values().map { it.label }.toTypedArray()) { _, which ->
                        startActivity(PositionHistoryListActivity.getIntent(this,
                            PositionHistoryListActivity.HistoryType.all, ShareAppType.values()[which]))
                    }
                    .show()
            }
        }
        findViewById<View>(R.id.homeVip).setOnClickListener { openVip() }
        findViewById<View>(R.id.homeFeedback).setOnClickListener { startActivity(Intent(this, FeedbackActivity::class.java)) }
        findViewById<View>(R.id.homeQuestion).setOnClickListener { startActivity(Intent(this, QuestionActivity::class.java)) }
        findViewById<View>(R.id.homePrivacy).setOnClickListener {
            startActivity(Intent(this, PrivacyStatementActivity::class.java))
        }
        findViewById<View>(R.id.homeShare).setOnClickListener {
            // shareText receives the title, url and description that requestShareLink returns.
            myViewModel.requestShareLink({ title, url, des -> shareText(title, url, des) }, { toast(it) })
        }
        findViewById<View>(R.id.homeLogOff).setOnClickListener {
            // Cancelling the account needs a logged-in user and a confirmation; on success this
            // page only shows a toast.
            withUser { userId ->
                AlertDialog.Builder(this)
                    .setMessage(R.string.home_log_off_tip)
                    .setPositiveButton(R.string.home_confirm) { _, _ ->
                        myViewModel.requestWriteOff(userId, { toast("注销成功") }, { toast(it) })
                    }
                    .setNegativeButton(R.string.home_cancel, null)
                    .show()
            }
        }
    }

    private fun checkNewMessage() {
        // Called after login and whenever the message panel closes, so the dot reflects messages
        // read in that panel.
        messageViewModel.isNewMessage {
            findViewById<View>(R.id.homeMessageDot).visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    private fun showMessages() {
        withUser {
            // Shows the panel and clears the dot. commitNow replaces any earlier MessageFragment
            // at once, so each opening starts with a new fragment.
            findViewById<View>(R.id.messageContainer).visibility = View.VISIBLE
            findViewById<View>(R.id.homeMessageDot).visibility = View.GONE
            supportFragmentManager.beginTransaction().replace(R.id.messageContainer, MessageFragment()).commitNow()
        }
    }

    /** 已登录时执行action，否则提示登录 */
    private fun withUser(action: (userId: Int) -> Unit) {
        // Login is read from UserBean.userId here. A null id shows the login dialog instead of
        // running action.
        val userId = UserBean.userId
        if (userId == null) homeActivityViewModel.showLoginDialog() else action(userId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val phone = data?.getStringExtra("LINKMAN_KEY")
        // Only a result code equal to CONCERN_CODE is accepted, not RESULT_OK. Any other result,
        // or a missing LINKMAN_KEY phone, is ignored.
        if (requestCode == CONCERN_CODE && resultCode == CONCERN_CODE && phone != null) {
            // Adding an urgent contact needs both VIP and a logged-in user.
            vipFun { withUser { urgentViewModel.requestAddUrgent(it, phone, { toast("添加成功") }, { msg -> toast(msg) }) } }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every requested permission must be granted. An empty result, which Android delivers for
        // a cancelled request, is ignored.
        if (requestCode == LOCATION_CODE && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            locationGranted = true
            // Starts updates at once, because the user observer has already run and only starts
            // them on its next change.
            LocationUpdateService.start(this)
        }
    }

    override fun onBackPressed() {
        val messages = findViewById<View>(R.id.messageContainer)
        // Back first closes the message panel and rechecks the dot. The activity handles Back
        // itself only when the panel is hidden.
        if (messages.visibility == View.VISIBLE) {
            messages.visibility = View.GONE
            checkNewMessage()
        } else {
            super.onBackPressed()
        }
    }
}
