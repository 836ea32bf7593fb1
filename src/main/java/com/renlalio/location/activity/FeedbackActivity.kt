/*
 * Support screen that offers four ways to reach help. These are an in-app feedback form, composing
 * an email, copying the support address to the clipboard, and opening an online chat page. Each
 * action is wired in initListener, and the address field is filled after the listeners are set.
 */
package com.renlalio.location.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : AppCompatActivity(R.layout.activity_feedback) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
        email.setText("support@feedback.example")
    }

    private fun initListener() {
        sendFeedback.setOnClickListener {
            startActivity(Intent(this, SendFeedbackActivity::class.java))
        }
        sendMail.setOnClickListener {
            try {
                // ACTION_SENDTO with a mailto URI targets only email apps; if none is installed,
                // startActivity throws and the catch shows a toast asking the user to install one.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:support@feedback.example")
                startActivity(intent)
            } catch (e: Exception) {
                toast("请先安装邮箱应用")
            }

        }

        endIcon2.setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip is plain text labelled "邮箱" and holds the same address shown in the field.
            val mClipData = ClipData.newPlainText("邮箱", "support@feedback.example")
            cm.setPrimaryClip(mClipData)
            toast("复制成功")
        }

        sendQQ.setOnClickListener {
            try {
                // Tries an external app for the chat page first; if starting it throws, the same
                // URL opens in the in-app WebViewActivity instead.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://kefu.example/webim/im.html?configId=YOUR_CONFIG_ID"))
                startActivity(intent)
            } catch (e: java.lang.Exception) {
                WebViewActivity.gotoWebView(this, "https://kefu.example/webim/im.html?configId=YOUR_CONFIG_ID")
            }

        }
    }

}
