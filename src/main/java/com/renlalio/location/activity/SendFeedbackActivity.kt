/*
 * Collects feedback text and a contact, adds the user's mobile or a not-logged-in label plus the
 * app version and channel, and hands the text to a mail app as a new message to the support
 * mailbox. The screen closes only after a mail app has been started.
 */
package com.renlalio.location.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R

/**
 * 填写意见反馈，通过邮件发给客服邮箱
 */
class SendFeedbackActivity : AppCompatActivity(R.layout.activity_send_feedback) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.submitFeedback).setOnClickListener {
            val content = findViewById<EditText>(R.id.feedbackContent).text.toString().trim()
            val contact = findViewById<EditText>(R.id.feedbackContact).text.toString().trim()
            // The check runs on trimmed text, so surrounding spaces do not count toward the five
            // characters.
            if (content.length < 5) {
                toast("请输入至少5个字的反馈内容")
                return@setOnClickListener
            }
            val body = "$content\n\n联系方式：$contact\n用户：${UserInfo2.getUserInfo()?.user_mobile ?: "未登录"}" +
                    "\n版本：${BaseConstant.versionName}${BaseConstant.channel}"
            // ACTION_SENDTO with a mailto Uri can only be handled by mail apps; with none
            // installed startActivity throws, and the catch keeps the screen and its typed text.
            try {
                startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@feedback.example")).apply {
                    putExtra(Intent.EXTRA_SUBJECT, "${BaseConstant.appName}意见反馈")
                    putExtra(Intent.EXTRA_TEXT, body)
                })
                finish()
            } catch (e: Exception) {
                toast("请先安装邮箱应用")
            }
        }
    }
}
