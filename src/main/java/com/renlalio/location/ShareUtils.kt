package com.renlalio.location

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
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
                // Body layout is title, blank line, description, newline, url. The QQ branch below
                // builds the same text.
                intent.putExtra(Intent.EXTRA_TEXT, title+"\n\n"+des+"\n"+url)
                intent.type = "text/plain"
                val packageManager = packageManager
                val resInfo: List<ResolveInfo> = packageManager.queryIntentActivities(intent, 0)
                // Detection uses the installed packages that answer a plain-text send, so an
                // installed app that doesn't list that handler is skipped.
                if (resInfo.find { it.activityInfo.packageName == "com.tencent.mm" } != null) {
                    shareText(title,url,ShareAppType.wechat,des)
                } else  if (resInfo.find { it.activityInfo.packageName == "com.tencent.mobileqq" } != null) {
                    shareText(title,url,ShareAppType.qq,des)
                }else{
                    // Runs only when neither app is present, and shows whatever handlers remain.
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
                val packageManager: PackageManager = packageManager
                val resInfo: List<ResolveInfo> = packageManager.queryIntentActivities(intent, 0)
                // Pins the intent to the QQ activity when one resolves. Otherwise it stays
                // implicit and the system picks.
                val tempInfo: ResolveInfo? = resInfo.find { it.activityInfo.packageName == "com.tencent.mobileqq" }
                if (tempInfo != null) {
                    val packageName: String = tempInfo.activityInfo.packageName
                    val className: String? = tempInfo.activityInfo?.name
                    if (className != null) {
                        val componentName = ComponentName(packageName, className)
                        intent.component = componentName
                    }
                }
            }catch (e:Exception){
            }
            // Sits outside the try, so with no handler at all the exception reaches the caller.
            startActivity(intent)
        }
        // Here title is used as the recipient number and url as the message body.
        ShareAppType.phone ->{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("smsto:")
            intent.type = "vnd.android-dir/mms-sms"
            intent.putExtra("address",title)
            intent.putExtra("sms_body",url)
            try {
                startActivity(intent)
            }catch (e:Exception){
                // Reached when no SMS activity takes the view intent. It sends only the url,
                // without title or description.
                val intent2 = Intent(Intent.ACTION_SEND)
                intent2.putExtra(Intent.EXTRA_TEXT,url)
                intent2.type = "text/plain"
                startActivity(intent2)
            }
        }
    }
}
