/*
 * Takes a phone number from the edit field and, inside the block passed to vipFun after the click
 * is recorded, sends it with UserBean.userId to UrgentViewModel.requestAddUrgent. A loading dialog
 * is shown before the request and dismissed in both callbacks. On success the activity returns
 * RESULT_CODE to its caller and closes. On failure it stays open and shows the error text.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.UrgentViewModel
import com.renlalio.location.vipFun

class AddLinkManActivity: AppCompatActivity(R.layout.activity_add_linkman) {
    companion object {
        const val REQUEST_CODE = 0x6
        /**
         * Set through setResult only on the success path below.
         */
        const val RESULT_CODE = 0x29a
    }

    //进度条
    private val loadingDialog by lazy { LoadingDialog(this) }

    /**
     * Lazy, so the view model is first obtained on the first confirm click, scoped to this
     * activity.
     */
    private val urgentViewModel by lazy { ViewModelProvider(this).get(UrgentViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 确认添加 按钮 点击
        findViewById<LinearLayout>(R.id.confirmAddTV).setOnClickListener {
            clickStatistics("50002_urgent_add")

            vipFun {

                val userId = UserBean.userId
                if (userId != null) {
                    val phoneNumber = findViewById<EditText>(R.id.phoneEdit).text.toString()
                    // 仅允许 0-9 数字
                    if (phoneNumber.all { it in '0'..'9' } && phoneNumber.length == 11) {
                        // Reached only when every character is an ASCII digit and the length is
                        // exactly 11. For example, "12345678901" passes, while "123-4567-890" or
                        // an empty field fails.
                        loadingDialog
                            .setTitleText("添加中...")
                            .show()
                        // The first lambda runs on success and the second on failure with a
                        // message. Each dismisses the dialog first so it never stays on screen.
                        urgentViewModel.requestAddUrgent(userId, phoneNumber, {
                            loadingDialog.dismiss()
                            toast("添加成功")
                            // The result is set before finish so it reaches the caller.
                            setResult(RESULT_CODE)
                            finish()
                        }, {
                            loadingDialog.dismiss()
                            toast(it)
                        })
                    }else {
                        toast("请输入11位手机号码")
                    }
                }else {
                    toast("获取用户信息失败")
                }
            }
        }
    }
}
