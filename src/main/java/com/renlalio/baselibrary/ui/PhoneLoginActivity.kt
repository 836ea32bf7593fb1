/*
 * Lets a user log in with a phone number and an SMS code, or with one-click login. onCreate builds
 * the consent line with two tappable links. It also watches UserInfo2 so the screen closes as soon
 * as a user is present. initListener then wires the buttons. The code button checks the number,
 * asks the view model to send a code, and on success runs a 30-second countdown on a worker thread
 * that posts label updates to the UI thread. The login button checks consent, the number and the
 * code before calling bindMobile. One loading dialog is shared by both requests: it is shown
 * before each request and dismissed in every callback.
 */
package com.renlalio.baselibrary.ui

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import kotlin.concurrent.thread

class PhoneLoginActivity : AppCompatActivity(R.layout.activity_phone_number_login) {
    /**
     * Created on first use, which is inside click handlers, so the activity already exists when
     * ViewModelProvider is called.
     */
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this)[LoginViewModel::class.java]
    }

    private val userId: Int? = UserInfo2.getUserInfo()?.user_id
    /**
     * Only built the first time the one-click button is tapped.
     */
    private val oneClickLogin: OneClickLogin by lazy {
        OneClickLogin(this)
    }

    /**
     * Shared by the verify-code and login requests, so each callback path must dismiss it.
     */
    internal val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this).apply {
            setTitleText("请稍后...")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Close this screen as soon as a user is logged in
        UserInfo2.observe(this) {
            if (it != null) {
                finish()
            }
        }
        // Collects the consent sentence in order: the plain prefix, the user-agreement link, "和",
        // then the privacy link.
        val builder = SpannableStringBuilder()

        // The span covers the whole string, so a tap anywhere on it opens the user agreement page.
        val ua = SpannableString("《用户协议》").also {
            it.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.gotoProtocolText(
                        this@PhoneLoginActivity,
                        WebViewActivity.ProtocolEnum.ua
                    )
                }
            }, 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Same pattern as the user agreement, but it opens the privacy policy page.
        val pp = SpannableString("《隐私政策》").also {
            it.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.gotoProtocolText(
                        this@PhoneLoginActivity,
                        WebViewActivity.ProtocolEnum.pp
                    )
                }
            }, 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(R.id.agreement).apply {
            text = builder.append(SpannableString("登录即同意")).append(ua).append("和").append(pp)
            // Without LinkMovementMethod, taps on the text would not reach the ClickableSpan
            // handlers.
            movementMethod = LinkMovementMethod.getInstance();
        }

        initListener()
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.protocol).apply {
            // Initial agreement state comes from PagerEnum.getAgreementSwitch(); tapping the row
            // toggles it, and login is refused while unselected.
            isSelected = PagerEnum.getAgreementSwitch()
            setOnClickListener { it.isSelected = !it.isSelected }
        }
        findViewById<TextView>(R.id.oneLogin).setOnClickListener {
            // Only starts one-click login and records the click; the outcome is not handled in
            // this listener.
            oneClickLogin.getLoginToken()
            clickStatistics("10011_sms_quick_login_click")
        }

        findViewById<TextView>(R.id.getVerifyCode).setOnClickListener {
            val phoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            // Only the length is checked, so any 11-character input passes, while a 10-character
            // one stops here with a toast.
            if (phoneNumber.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }

            // Disabled before the request so repeated taps cannot send duplicate requests. It is
            // re-enabled by the failure callback or when the countdown ends.
            findViewById<TextView>(R.id.getVerifyCode).isEnabled = false
            loadingDialog.show()
            clickStatistics("10005_get_sms_code_click")
            loginViewModel.getVerifyCode(phoneNumber, {
                toast("验证码已成功发送到你的手机上")
                clickStatistics("10006_get_sms_code_success")
                loadingDialog.dismiss()
                // 30 second countdown before the code can be requested again
                thread {
                    // Counts from 30 down to 1 with a one-second sleep per step, about 30 seconds
                    // in all. Each label change goes through runOnUiThread because views cannot be
                    // touched from this worker thread.
                    for (i in 30 downTo 1) {
                        runOnUiThread {
                            findViewById<TextView>(R.id.getVerifyCode).text = "${i}s后重新获取"
                        }
                        Thread.sleep(1000L)
                    }
                    // After the loop, the button gets back its enabled state and its original
                    // label.
                    runOnUiThread {
                        findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                        findViewById<TextView>(R.id.getVerifyCode).text = "获取验证码"
                    }
                }
            }, {
                clickStatistics("10007_get_sms_code_failed")
                loadingDialog.dismiss()
                findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                // The failure value is appended to the toast text.
                toast("验证码发送失败，$it")
            })
        }

        findViewById<TextView>(R.id.toLogin).setOnClickListener {
            // The selected state of the protocol row acts as the consent flag. It is checked
            // first, so nothing else is validated without consent.
            if (!findViewById<LinearLayout>(R.id.protocol).isSelected) {
                toast("请先同意用户协议")
                return@setOnClickListener
            }
            val phoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            if (phoneNumber.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            // The return inside let leaves the whole click handler. A blank code, including spaces
            // only, stops here; otherwise the text becomes yzm.
            val yzm = findViewById<EditText>(R.id.yzmEdit).text.toString().let {
                if (it.isBlank()) {
                    toast("请输入验证码")
                    return@setOnClickListener
                } else it
            }

            loadingDialog.show()
            clickStatistics("10008_sms_login_click")
            // Passes phone, code, a success callback and a failure callback. Success closes this
            // screen directly.
            loginViewModel.bindMobile(phoneNumber, yzm, {
                clickStatistics("10009_sms_login_success")
                loadingDialog.dismiss()
                finish()
            }, {
                clickStatistics("10010_sms_login_failed")
                loadingDialog.dismiss()
                // The failure message is shown as is.
                toast(it)
            })
        }
    }
}
