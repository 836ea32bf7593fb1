/*
 * Shares a title, description and link from an Activity, either by picking a target app from those
 * that accept a plain-text ACTION_SEND or by routing to a given ShareAppType. The three-argument
 * overload queries the package manager and hands WeChat or QQ to the four-argument overload. That
 * overload dispatches on the enum: WeChat goes through WechatSendUtils, which needs its init call
 * first. QQ gets a plain-text intent aimed at QQ's own activity, and phone gets an SMS intent.
 */
package com.renlalio.location

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri

import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

/**
 * Prefers a WeChat card, then QQ, then the system chooser. A failure anywhere in this function is
 * logged and shown to the user as a toast.
 */
fun Activity.shareText(
    title:String,
    url: String,
    des:String
    ) {
        try {
                val intent = Intent(Intent.ACTION_SEND)
                // The text is the title, a blank line, des, then url; for title "A", des "B" and
                // url "u" it is "A\n\nB\nu".
                intent.putExtra(Intent.EXTRA_TEXT, title+"\n\n"+des+"\n"+url)
                intent.type = "text/plain"
                // Only activities that accept this exact text intent are listed, so a package
                // match means the app is installed and can take the share.
                val resInfo: List<ResolveInfo> = packageManager.queryIntentActivities(intent, 0)
                if (resInfo.find { it.activityInfo.packageName == "com.tencent.mm" } != null) {
                    shareText(title,url,ShareAppType.wechat,des)
                } else  if (resInfo.find { it.activityInfo.packageName == "com.tencent.mobileqq" } != null) {
                    shareText(title,url,ShareAppType.qq,des)
                }else{
                    startActivity(intent)
                }
        }catch (e:Exception){
            toast("分享失败")
            eLog(e.stackTraceToString())
        }
    }

fun Activity.shareText(
    title:String,
    url: String,
    app: ShareAppType,
    des:String
) {
    iLog("url:$url" + "type:${app.h5Arg}","分享的地址")
    when(app){
        ShareAppType.wechat ->{
            WechatSendUtils.send(url,title,des)
        }
        ShareAppType.qq ->{
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, title+"\n\n"+des+"\n"+url)
            intent.type = "text/plain"
            try {
                val resInfo: List<ResolveInfo> = packageManager.queryIntentActivities(intent, 0)
                // Takes the first QQ activity that matches; if there is none, or its class name is
                // null, the intent stays implicit and the system resolves it.
                val qqInfo: ResolveInfo? = resInfo.find { it.activityInfo.packageName == "com.tencent.mobileqq" }
                if (qqInfo != null) {
                    val packageName: String = qqInfo.activityInfo.packageName
                    val className: String? = qqInfo.activityInfo?.name
                    if (className != null) {
                        intent.component = ComponentName(packageName, className)
                    }
                }
            }catch (e:Exception){
            }
            // This runs even when the lookup above threw or found nothing, so the share then goes
            // to whatever handles plain text.
            startActivity(intent)
        }
        ShareAppType.phone ->{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("smsto:")
            intent.type = "vnd.android-dir/mms-sms"
            // Here title is the recipient address and url is the message body; des is not used.
            intent.putExtra("address",title)
            intent.putExtra("sms_body",url)
            try {
                startActivity(intent)
            }catch (e:Exception){
                // If no activity accepts the SMS intent, only the url is shared as plain text; an
                // exception from this fallback propagates to the caller.
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.putExtra(Intent.EXTRA_TEXT,url)
                sendIntent.type = "text/plain"
                startActivity(sendIntent)
            }
        }
    }
}
