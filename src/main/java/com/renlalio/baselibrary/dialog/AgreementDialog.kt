/*
 * Shows a one-time consent dialog that asks the user to accept the service agreement and privacy
 * policy before the caller's action runs. onCreate builds the message as one
 * SpannableStringBuilder, with clickable spans that open the protocol pages. For two channel
 * values it adds a clickable link to an SDK policy page. The companion showDialog reads a stored
 * flag: if it is set, the action runs at once; otherwise a non-cancelable dialog is shown.
 * Accepting stores the flag and runs the action, and declining finishes the activity.
 */
package com.renlalio.baselibrary.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.SPUtil

class AgreementDialog(context: Context) : Dialog(context) {

    /**
     * The layout is set here at construction rather than in onCreate, so the button setters can
     * find the yes/no views before show() triggers onCreate.
     */
    init {
        setContentView(R.layout.dialog_agreement)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The app's label from the package manager is put into the greeting, so the text follows
        // whichever app hosts this library.
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()

        val prefix = "尊敬的用户欢迎使用“$appName“\n在您使用前请仔细阅读"
        val contentBuilder = SpannableStringBuilder().append(prefix)

        val protocol = SpannableString("《用户服务协议》")
        val protocolPrivacy = SpannableString("《隐私政策》")

        // Each span covers the whole bracketed title, from 0 to its length.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended after it from joining the clickable range.
        protocol.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoProtocolText(context, WebViewActivity.ProtocolEnum.ua)
            }
        }, 0, protocol.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        protocolPrivacy.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoProtocolText(context, WebViewActivity.ProtocolEnum.pp)
            }
        }, 0, protocolPrivacy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        contentBuilder.append(protocol).append("和").append(protocolPrivacy)
        contentBuilder.append(",包括将严格遵守您同意的各项条款使用您的信息,以便为您提供更好的服务。\n点击“同意”意味着您以阅读并同意。")


        // Only these two exact channel strings get the extra SDK disclosure; any other channel
        // sees only the two agreement links.
        if (BaseConstant.channel == "_honor" || BaseConstant.channel == "_vivo") {
            contentBuilder.append("\n\n")
                    .append(
                            "其中维智地图定位SDK会在后台或静默状态下读取MAC地址、读取DEVICEID、" +
                                    "WIFI扫描结果、BSSID、GPS定位信息、基站定位信息、AndroidID；"
                    )
            contentBuilder.append("相关隐私政策可点击")

            val url = SpannableString("此处")
            url.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val uri = Uri.parse("https://lothub.newayz.com/sdk_policy/index.html")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // An external handler is used only if one resolves for ACTION_VIEW; otherwise
                    // the same URL opens in the in-app web view.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                    } else {
                        WebViewActivity.gotoWebView(context, "https://lothub.newayz.com/sdk_policy/index.html")
                    }
                }
            }, 0, url.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            contentBuilder.append(url)
            contentBuilder.append("查看。")
        }

        findViewById<TextView>(R.id.agreementContent).text = contentBuilder
        // Without LinkMovementMethod the ClickableSpans would render but never receive taps.
        findViewById<TextView>(R.id.agreementContent).movementMethod = LinkMovementMethod.getInstance()
    }


    /**
     * The lambda runs with this dialog as its receiver, so callers can call dismiss() directly
     * inside it.
     */
    fun setOnPositiveClick(action: Dialog.() -> Unit) {
        findViewById<TextView>(R.id.yes).setOnClickListener {
            action.invoke(this@AgreementDialog)
        }
    }

    fun setOnNegativeClick(action: Dialog.() -> Unit) {
        findViewById<TextView>(R.id.no).setOnClickListener {
            action.invoke(this@AgreementDialog)
        }
    }

    companion object {
        /**
         * Preference key for the accepted flag; changing the string means flags saved under the
         * old key are no longer read.
         */
        private const val AGREEMENT_KEY = "AGREEMENT_KEY2"

        fun showDialog(activity: Activity, agreementAction: () -> Unit) {
            // If the user has already agreed, the action runs immediately and no dialog is
            // created.
            if (SPUtil.getInstance().getBoolean(AGREEMENT_KEY)) {
                agreementAction.invoke()
            } else {
                AgreementDialog(activity).run {
                    // With cancelable false, the back key cannot close the dialog, so the user
                    // must choose one of the two buttons.
                    this.setCancelable(false)
                    this.setOnPositiveClick {
                        this.dismiss()
                        // The flag is saved before the action runs, so later calls to showDialog
                        // or isAgreement see the consent.
                        SPUtil.getInstance().putBoolean(AGREEMENT_KEY, true)
                        agreementAction.invoke()
                    }
                    this.setOnNegativeClick {
                        this.dismiss()
                        // Declining stores nothing and closes the host activity, so the dialog
                        // appears again on the next showDialog call.
                        activity.finish()
                    }
                    this.show()
                }
            }
        }

        /**
         * Reads the same stored flag as showDialog without showing any UI.
         */
        fun isAgreement(): Boolean {
            return SPUtil.getInstance().getBoolean(AGREEMENT_KEY)
        }
    }

}
