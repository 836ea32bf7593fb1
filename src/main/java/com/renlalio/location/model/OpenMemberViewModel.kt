/*
 * Fetches the membership plan list and starts WeChat or Alipay payments for it, and keeps a
 * process-wide WeChat payment mode. The companion object holds the mode in a LiveData that every
 * instance shares. Its init block restores the last saved code from SPUtil, and getWePaySwitch
 * refreshes the code from the server and saves it again. The payment path sends the order
 * parameters to the server, then passes the returned order data to the Alipay SDK on a worker
 * thread or to the WeChat SDK. Both stored Volley requests are cancelled in onCleared.
 */
package com.renlalio.location.model

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alipay.sdk.app.PayTask
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wpl.location.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.pay.VipInfo
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import kotlin.concurrent.thread
import org.json.JSONObject

class OpenMemberViewModel : ViewModel() {

    companion object {
        //微信支付类型
        private val weChatPayType = MutableLiveData<WeChatType>()

        fun getWeChatPayType(): MutableLiveData<WeChatType> {
            return weChatPayType
        }

        private const val WECHAT_TYPE_KEY = "wechat_type_k"

        /**
         * Posts the app package name and version. Only a response whose code is 200 changes the
         * mode. Any other code, a parse exception or a network error only logs a message, so the
         * earlier value stays.
         */
        fun getWePaySwitch() {
            LocationNetworkUtil.sendPostSecret(
                "http://position.server.example/usercenter/payment/PosiPayment",
                mapOf(
                    "user_package" to BaseConstant.context.packageName,
                    "version" to BaseConstant.versionName
                ),
                { response ->
                    try {
                        val json = JsonParser.parseString(response)
                        if (json.asJsonObject["code"].asInt == 200) {
                            val type = json.asJsonObject["data"].asJsonObject["pay_type"].asInt
                            // The LiveData is updated before the code is saved, and the saved code
                            // is what init restores on the next load of the class.
                            initWechatType(type)
                            //保存状态
                            SPUtil.getInstance().putInt(WECHAT_TYPE_KEY, type)
                        } else {
                            iLog(this, "获取微信支付类型失败")
                        }
                    } catch (t: Exception) {
                        iLog(this, "获取微信支付类型失败")
                        t.printStackTrace()
                    }
                },
                {
                    iLog(this, "获取微信支付类型失败")
                }
            )
        }


        /**
         * Runs on first access to the companion. -1 is the default for a missing key, and in that
         * case the LiveData stays empty instead of becoming not.
         */
        init {
            //初始化支付类型
            val type = SPUtil.getInstance().getInt(WECHAT_TYPE_KEY, -1)
            if (type != -1) {
                initWechatType(type)
            }
        }

        /**
         * Maps a server code to an enum entry. For example, 2 gives lakala, and an unknown code
         * such as 7 falls back to not.
         */
        private fun initWechatType(code: Int) {
            weChatPayType.value = WeChatType.values().firstOrNull {
                it.code == code
            } ?: WeChatType.not
        }
    }


    /**
     * Kept only so that onCleared can cancel the list request if it is still pending.
     */
    private var request: StringRequest? = null

    fun getVipList(userId: Int, successAction: (List<VipInfo>) -> Unit, failAction: (String) -> Unit) {
        request = LocationNetworkUtil.sendPostSecret("http://position.server.example/location/charge/memberList",
            mapOf("project" to "fairy",
                "platform" to BaseConstant.channel),
            { response ->
                try {
                    iLog(this, response, "会员列表")
                    val gson = Gson()
                    // Reads the "data" array and re-serializes each element with getString before
                    // Gson parses it. A missing key or a bad element throws, and the catch block
                    // turns that into failAction("Failed to get").
                    val jArray = JSONObject(response).getJSONArray("data")
                    val info = mutableListOf<VipInfo>()
                    for (i in 0 until jArray.length()) {
                        info.add(gson.fromJson(jArray.getString(i), VipInfo::class.java))
                    }
                    // asReversed returns a reversed view. If the server sends A, B, C, the caller
                    // receives C, B, A.
                    successAction(info.asReversed())
                } catch (t: Exception) {
                    t.printStackTrace()
                    failAction("Failed to get")
                }
            },
            { failAction(it) })
    }

    /**
     * Picks the endpoint by payment type and sends the bean as form parameters. The installed-app
     * check at the end runs after the request has been queued and only shows a toast, so the
     * request goes ahead either way.
     */
    fun payByWxOrAli2(
        activity: Activity,
        bean: PayBean2,
        type: PayType,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        //设置参数
        val url = when (type) {
            PayType.wx -> {
                "http://position.server.example/location/charge/weixinPaymentAndroid"
            }
            PayType.ali -> {
                "https://catapi.server.example/location/charge/aliPaymentAndroid"
            }
        }
        iLog(this, "url:$url", "支付请求")
        iLog(this, "参数:$bean", "支付请求")
        // Stored so that onCleared can cancel an order request that is still in flight.
        payRequest = LocationNetworkUtil.sendPostSecret(
            url,
            bean.toMap(),
            { result ->
                iLog(this, result, "支付后台返回")
                when (type) {
                    PayType.ali -> {
                        // The order string is at data.str. payV2 blocks while the Alipay flow
                        // runs, so it is called on a new thread, and the result handling is posted
                        // back to the main handler.
                        val data = JSONObject(result).getJSONObject("data").getString("str")
                        thread {
                            val alipay = PayTask(activity)
                            val map = alipay.payV2(data, true)
                            UserInfo2.visitorLogin()
                            iLog(this, map.toString(), "支付宝返回")
                            BaseConstant.mainHandler.post {
                                // Only 9000 calls successAction, and it returns before the memo is
                                // checked. The other statuses only record statistics for failure
                                // (4000) and cancel (6001), then fall through to the memo check.
                                when (map["resultStatus"]) {
                                    "9000" -> {
                                        //支付成功
                                        clickStatistics("30007_paysuccess")
                                        successAction()
                                        return@post
                                    }
                                    "8000" -> {
                                        //支付结果确认中
                                    }
                                    "4000" -> {
                                        //订单支付失败
                                        clickStatistics("30009_payerror")
                                    }
                                    "5000" -> {
                                        //重复请求
                                    }
                                    "6001" -> {
                                        //用户取消
                                        clickStatistics("30008_paycancel")
                                    }
                                    "6004" -> {
                                        //网络连接出错
                                    }
                                    else -> {
                                        //其他支付错误
                                    }
                                }
                                // failAction is called only when memo is a non-empty String. A
                                // status whose memo is missing or empty reaches neither callback.
                                val wma = map["memo"]
                                val s = if (wma is String) {
                                    wma
                                } else {
                                    null
                                }
                                if (s?.isNotEmpty() == true) {
                                    failAction(s)
                                }
                            }
                        }
                    }
                    PayType.wx -> {
                        //微信
                        try {
                            // Expects responseData.app_response to carry every PayReq field. Any
                            // missing field throws and lands in the catch block. This branch never
                            // calls successAction, because the WeChat result is delivered through
                            // WXPayEntryActivity.
                            val response = JSONObject(result).getJSONObject("responseData")
                            val url = response.getString("notify_url")
                            val wxBody = response.getJSONObject("app_response")
                            val appId = wxBody.getString("appid")
                            val msgApi: IWXAPI = WXAPIFactory.createWXAPI(activity, appId, false)
                            //保存appId
                            WXPayEntryActivity.appid = appId

                            // 将该app注册到微信
                            msgApi.registerApp(activity.packageName)
                            val request = PayReq()
                            request.appId = appId
                            request.partnerId = wxBody.getString("partnerid")
                            request.prepayId = wxBody.getString("prepayid")
                            request.nonceStr = wxBody.getString("noncestr")
                            request.timeStamp = wxBody.getString("timestamp")
                            request.`packageValue` = wxBody.getString("package")
                            request.sign = wxBody.getString("sign")
                            msgApi.sendReq(request)
                        } catch (e: Exception) {
                            eLog(this, e.stackTraceToString())
                            // Prefers the server's own "msg". If that is also missing, the
                            // fallback text is joined with the message of the second exception.
                            val error =
                                try {
                                    JSONObject(result).getString("msg")
                                } catch (e: Exception) {
                                    "服务器异常" + e.message
                                }
                            failAction(error)
                        }
                    }
                }
            },
            {
                // A network failure is only logged, and neither successAction nor failAction is
                // called.
                iLog(this, it, "支付失败")
            })
        //检查对应app是否安装
        when (type) {
            PayType.wx -> {
                try {
                    // getPackageInfo throws when the package is not installed. The broad catch
                    // turns that into a toast.
                    activity.packageManager.getPackageInfo("com.tencent.mm", 0)
                } catch (e: Exception) {//如果没安装微信或者其他支付
                    toast(activity, "未安装微信")
                }
            }
            PayType.ali -> {
                try {
                    activity.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                } catch (e: Exception) {//如果没安装微信或者其他支付
                    toast(activity, "未安装支付宝")
                }
            }
        }
    }

    //支付会员
    fun paySuperVip(
        activity: Activity,
        type: PayType,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        // Builds one fixed plan and sends it through the same payment path as any other plan.
        val v = VipInfo(68.00f, 68.00f, 5, "尊享会员", "尊享会员", 365)
            payByWxOrAli2(
            activity,
            PayBean2.getPayParameter(v, type),
            type,
            successAction, failAction
        )

    }


    /**
     * Cancels both requests so their callbacks do not run against callers of a cleared ViewModel.
     * Either request is null if it was never started.
     */
    override fun onCleared() {
        super.onCleared()
        request?.cancel()
        payRequest?.cancel()
    }

    private var payRequest: StringRequest? = null

    /**
     * These codes are the pay_type values that initWechatType matches. not is also the fallback
     * for any unknown code.
     */
    enum class WeChatType(val code: Int) {
        app(3),
        lakala(2),//拉卡拉
        not(1),
    }
}
