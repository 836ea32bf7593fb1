/*
 * Receives the payment SDK's result intent and shows a toast for success, cancellation or failure.
 * It closes itself after every response it handles.
 */
package com.wpl.location.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

/**
 * 微信支付结果页：微信支付完成后回到这里，成功时刷新用户的会员状态
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        /** 微信的appid，下单时由后台返回的值更新 */
        var appid = "YOUR_WECHAT_APP_ID"
    }

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The API is created with whatever appid holds when the activity starts, so appid must
        // already be set by then.
        api = WXAPIFactory.createWXAPI(this, appid)
        // 不是微信发来的结果时直接关闭
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the intent handed to handleIntent.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        iLog("errCode:${resp?.errCode},errStr:${resp?.errStr}", "微信支付结果")
        // Only pay responses get a toast; a null response or any other type goes straight to
        // finish.
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    toast("支付成功")
                    UserInfo2.visitorLogin()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> toast("已取消支付")
                else -> toast("支付失败")
            }
        }
        finish()
    }
}
