/*
 * Lets a user send a friend request by phone number or share an invite link. Creation watches
 * UserInfo2 to capture the user id, asking for a one-click login token when none is set, then sets
 * up the header image, a gradient label and a looping finger hint. Both buttons run their work
 * through vipFun and then through addFriend, which shows a consent dialog and runs the action only
 * when the user confirms. A picked contact can fill the phone field, and the companion builds the
 * launch intent and holds a LiveData flag shared by all instances.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.model.AddFriendsViewModel
import com.renlalio.location.model.MyViewModel
import com.renlalio.location.shareText
import com.renlalio.location.vipFun

class AddFriendsActivity : AppCompatActivity(R.layout.activity_add_friends) {

    /**
     * Null until UserInfo2 reports a user; the add button refuses to send while it stays null.
     */
    private var userId: Int? = null

    /**
     * Falls back to false when the intent or the extra is missing; when true, initListener clicks
     * the WeChat button for the user.
     */
    private val isShowWechatDialog by lazy { intent?.getBooleanExtra(SHOW_WECHAT, false) ?: false }

    private val loadingDialog by lazy {
        LoadingDialog(this)
    }

    private val addFriendsViewModel: AddFriendsViewModel by lazy {
        ViewModelProvider(this).get(AddFriendsViewModel::class.java)
    }

    private val myViewModel by lazy {
        ViewModelProvider(this).get(MyViewModel::class.java)
    }

    /**
     * Built once and reused. Cancel only dismisses; the confirm listener is replaced on every
     * addFriend call.
     */
    private val openWechatDialog by lazy {
        createDialog(this, R.layout.dialog_open_wechat_tip).apply {
            window?.setGravity(Gravity.BOTTOM)
            findViewById<TextView>(R.id.tipText).text =
                "1、需用户双方均安装该APP或付费才可提供定位服务，对方同意后你们将成为好友，您将获得对方的位置信息，轨迹信息等其他信息，用于您对此好友的关注和保护。\n" +
                        "2、您同意申请添加该用户为您的好友，视为您同意平台合法收集储存和使用您的信息，并同意把位置信息、轨迹信息等其他信息分享给该好友。\n" +
                        "3、对方若没有下载本软件，建议您邀请对方下载。"
            findViewById<View>(R.id.cancel)?.setOnClickListener { dismiss() }
        }
    }

    /**
     * Holds a builder rather than a dialog, so each show() builds a new dialog from it.
     */
    private val tipDialog by lazy {
        AlertDialog.Builder(this)
            .setMessage("手机号码格式不正确")
            .setPositiveButton("确定") { _, _ -> }
    }

    private val addFriendBtn by lazy {
        findViewById<View>(R.id.addFriendBtn)
    }

    private val inputPhoneNumber by lazy {
        findViewById<EditText>(R.id.inputPhoneNumber)
    }

    private val addWechatFriend by lazy {
        findViewById<View>(R.id.addWechatFriend)
    }


    private val fingerAnim by lazy {
        AnimationUtils.loadAnimation(this, R.anim.set_finger)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        UserInfo2.observe(this) {
            userId = it?.user_id
            if (userId == null) {
                //获取一键登录Token
                OneClickLogin(this).getLoginToken()
            }
        }

        initListener()
        // Both Glide caches are off, so the animated header is loaded from the resource each time.
        val options = RequestOptions()
        options.skipMemoryCache(true)
        options.diskCacheStrategy(DiskCacheStrategy.NONE)
        Glide.with(this@AddFriendsActivity.findViewById<ImageView>(R.id.topBg)).load(R.mipmap.gif_add_friend_top).apply(options)
            .into(this@AddFriendsActivity.findViewById<ImageView>(R.id.topBg))

        //设置渐变
        findViewById<TextView>(R.id.imageTip).post {
            // Runs inside post so the label has been measured. Before layout its width and height
            // would be 0 and the gradient would have no extent. The colours run from the top-left
            // to the bottom-right corner.
            val shader = LinearGradient(
                0f,
                0f,
                findViewById<TextView>(R.id.imageTip).width.toFloat(),
                findViewById<TextView>(R.id.imageTip).height.toFloat(),
                Color.parseColor("#0069F6"),
                Color.parseColor("#65D761"),
                Shader.TileMode.REPEAT
            )
            findViewById<TextView>(R.id.imageTip).paint.shader = shader
            findViewById<TextView>(R.id.imageTip).invalidate()
        }
        findViewById<ImageView>(R.id.fingerAnimView).animation = fingerAnim
        fingerAnim.start()
    }

    private fun initListener() {

        addFriendBtn.setOnClickListener {

            findViewById<ImageView>(R.id.fingerAnimView).clearAnimation()

            // A non-null local that shadows the field for the rest of the handler.
            val userId: Int = userId ?: run {
                toast(this@AddFriendsActivity, "获取用户id失败")
                return@setOnClickListener
            }

            // The checks run in order: blank, then any non-digit, then length. For example, "138
            // 0013 8000" fails on the space, and the ten digits "1380013800" pass the digit check
            // but fail the length check.
            val phone = inputPhoneNumber.text.toString().apply {
                if (isBlank()) {
                    toast(this@AddFriendsActivity, "请输入手机号码")
                    return@setOnClickListener
                }
                for (c in this) {
                    if (c !in '0'..'9') {
                        toast(this@AddFriendsActivity, "请输入正确的手机号")
                        return@setOnClickListener
                    }
                }
                if (length != 11) {
                    toast(this@AddFriendsActivity, "请输入11位手机号码")
                    return@setOnClickListener
                }
            }
            clickStatistics("21001_location_addlocation")
            // A non-VIP user with the alert switch on never sends a request: the shared flag is
            // set and the screen closes.
            if (!UserInfo2.isVip() && PagerEnum.getAlertSwitch().state) {
                showAddFriendDialog.value = true
                finish()
                return@setOnClickListener
            }
            vipFun {
                addFriend {
                    loadingDialog.setTitleText("请稍后...").show()
                    // Both callbacks close the loading dialog; on failure the toast shows the
                    // message the view model passes back.
                    addFriendsViewModel.requestAddFriends(userId, phone, {
                        toast(this@AddFriendsActivity, "好友申请信息发送成功")
                        loadingDialog.dismiss()
                    }, {
                        toast(this@AddFriendsActivity, it)
                        loadingDialog.dismiss()
                    })
                }
            }
        }

        addWechatFriend.setOnClickListener {
            clickStatistics("21003_add_wxfriend")
            vipFun {
                loadingDialog.show()
                // The loading dialog closes before the consent dialog opens, and the share runs
                // only after confirm.
                myViewModel.requestShareLink({ title, url, des ->
                    loadingDialog.dismiss()
                    addFriend {
                        shareText(title, url, des)
                    }
                }, {
                    loadingDialog.dismiss()
                    toast(this@AddFriendsActivity, it)
                })
            }
        }

        // Runs after the listener is set, so performClick reaches the handler above.
        if (isShowWechatDialog) {
            addWechatFriend.performClick()
        }

    }

    /**
     * Replaces the confirm listener on each call, so only the latest action runs. The action runs
     * before the dialog is dismissed.
     */
    private fun addFriend(action: () -> Unit) {
        openWechatDialog.show()
        openWechatDialog.findViewById<View>(R.id.confirm)?.setOnClickListener {
            action()
            openWechatDialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on PICK_PHONE_CODE with RESULT_OK; any other result is passed to super and
        // otherwise ignored.
        if (requestCode == PICK_PHONE_CODE && resultCode == RESULT_OK) {
            val contactData: Uri? = data?.data
            if (contactData != null) {
                val cursor: Cursor? = contentResolver.query(contactData, null, null, null, null)
                // The result of moveToFirst is ignored. On an empty cursor, getString throws and
                // the catch shows the failure toast.
                cursor?.moveToFirst() // 将光标移动到首行
                if (cursor != null) {
                    try {
                        val name =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        var phone =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        iLog(this, "${name},${phone}", "选择了联系人")
                        // After formatPhoneNum, only 11 characters starting with '1' are kept. For
                        // example, "13800138000" fills the field, while "23800138000" clears it
                        // and shows the format tip.
                        phone = formatPhoneNum(phone)
                        if (phone.length == 11 && phone[0] == '1') {
                            inputPhoneNumber.setText(phone)
                        } else {
                            inputPhoneNumber.setText("")
                            tipDialog.show()
                        }
                    } catch (e: Exception) {
                        toast(this, "获取手机号失败")
                    } finally {
                        // Closes the cursor on success, rejection and exception alike.
                        cursor.close()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Stops the finger animation before the activity is torn down.
        findViewById<ImageView>(R.id.fingerAnimView).clearAnimation()
        super.onDestroy()
    }

    companion object {
        private const val SHOW_WECHAT = "wechat_sss"

        /**
         * Lives in the companion, so it is shared by every instance and outlives any one screen;
         * the add button sets it to true.
         */
        val showAddFriendDialog by lazy { MutableLiveData<Boolean>() }

        private const val PICK_PHONE_CODE = 999

        /**
         * Defaults to not opening the WeChat flow on launch.
         */
        fun getIntent(context: Context, showWechatDialog: Boolean = false): Intent {
            return Intent(context, AddFriendsActivity::class.java).apply {
                putExtra(SHOW_WECHAT, showWechatDialog)
            }
        }
    }
}
