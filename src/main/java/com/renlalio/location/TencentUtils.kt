/*
 * Wraps the QQ SDK so an Activity can share a link card to QQ. init must run first to create the
 * Tencent instance that myShareToQQ uses. Results go to a supplied IUiListener or, by default, to
 * a listener that only logs completion, error or cancellation.
 */
package com.renlalio.location

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.tencent.connect.share.QQShare
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.renlalio.baselibrary.utils.iLog

object TencentUtils {

    /**
     * Stays unset until init runs; calling myShareToQQ earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tencent: Tencent

    fun init(context: Context) {
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context)
    }

    private val defListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            iLog("分享完成")
        }

        override fun onError(error: UiError?) {
            iLog("错误消息：${error?.errorMessage}" + "错误代码：${error?.errorCode}")
        }

        override fun onCancel() {
            iLog("取消分享")
        }
    }

    /**
     * Declared as a member extension, so callers need TencentUtils in scope through an import or
     * with.
     */
    fun Activity.myShareToQQ(title: String, url: String,
                             summary: String? = null,
                             listener: IUiListener = defListener) {
        val bundle = Bundle()
        bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
        bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url)
        //分享的标题
        bundle.putString(QQShare.SHARE_TO_QQ_TITLE, title)
        //分享的摘要
        bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary)

        tencent.shareToQQ(this, bundle, listener)
    }

}
