/*
 * Creates a red packet payment order on the backend and, for Alipay, runs the payment and reports
 * the outcome through the caller's success and failure callbacks. sendRedPackPosition builds the
 * order fields from the logged-in user, the amount and the getServiceCharge fee, posts them
 * through LocationNetworkUtil, then hands the returned order string to PayTask on a worker thread.
 * The pending request is kept in sendRedPacketRequest so onCleared can cancel it.
 */
package com.renlalio.location.model

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.alipay.sdk.app.PayTask
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class CreateRedPacketViewModel : ViewModel() {

    /**
     * Holds only the most recent order request; each call overwrites it.
     */
    private var sendRedPacketRequest : StringRequest? = null

    fun sendRedPackPosition(
        activity: Activity,
        sendName: String,notice_remark: String,
        money: Int,
        payType: PayType,
        successAction: () -> Unit,
        failAction : (String) -> Unit
    ) {
        // Without a logged-in user the failure callback fires at once and no request is sent.
        val user = UserInfo2.getUserInfo() ?: let {
            failAction("未登录")
            return
        }
        val map = HashMap<String, String>()
        // money is in hundredths of a yuan; e.g. 1000 gives a service of 100, so the user pays
        // 11.0, the friend gets 10.0 and the company 1.0.
        val service = getServiceCharge(money)
        map["user_id"] = user.user_id.toString()
        /** 发送给谁*/
        map["user_phone"] = sendName
        /**
         * 备注
         */
        map["notice_remark"] = notice_remark
        /** 用户支付金额，单位元*/
        map["user_send_money"] = ((money + service) / 100f).toString()
        map["fred_receive_money"] = (money / 100f).toString()
        /** 公司收入*/
        map["company_in_money"] = (service / 100f).toString()
        /** 单号*/
        map["buy_order_number"] = "RED_" + user.user_id + "_" + BaseConstant.channel.removePrefix(
            "_"
        ) + "_" + payType.type + "_" + System.currentTimeMillis().toString().takeLast(5) + "_21"

        // Only Alipay and WeChat are handled; any other PayType sends nothing and calls neither
        // callback.
        when (payType) {
            PayType.ali, PayType.wx -> {
                sendRedPacketRequest = LocationNetworkUtil.sendPostSecret(
                    "http://api.example/location/redbagpicture/createAliRedBag",
                    map,
                    {
                        iLog(it,"红包支付后台返回")
                        when (payType) {
                            PayType.wx -> {
                                try {
                                    failAction("微信支付还未开通")
                                } catch (e: Exception) {
                                    eLog(e.stackTraceToString())
                                    val msg = try {
                                        JSONObject(it).getString("errorMsg")
                                    } catch (e1: Exception) {
                                        "服务器异常"
                                    }
                                    failAction(msg)
                                }
                            }
                            PayType.ali -> {
                                // The order string for the payment SDK is read from data.str of
                                // the response.
                                val payInfo = JSONObject(it).getJSONObject("data").getString("str")
                                //开启子线程调用支付接口，请求获取支付的交易信息
                                Thread {
                                    // payV2 blocks until the Alipay flow ends, so it runs on this
                                    // separate thread rather than on the main thread.
                                    val alipay  =  PayTask(activity);
                                    val result = alipay.payV2(payInfo,true)
                                    UserInfo2.visitorLogin()
                                    iLog(result.toString(), "支付宝返回")
                                    //reason 为提示结果
                                    BaseConstant.mainHandler.post {
                                        // Result handling is posted through
                                        // BaseConstant.mainHandler so the callbacks do not run on
                                        // the payment thread.
                                        val resultStatus = result["resultStatus"]
                                        val reason = result["memo"]
                                        val payResult = reason as? String
                                        // Only 9000 counts as success and returns early; 4000 and
                                        // 6001 just record a statistic, and every other status
                                        // falls through to the memo check below.
                                        when (resultStatus) {
                                            "9000" -> {
                                                clickStatistics("30007_paysuccess")
                                                successAction()
                                                return@post
                                            }
                                            "8000" -> {

                                            }
                                            "4000" -> {
                                                clickStatistics("30009_payerror")
                                            }
                                            "5000" -> {

                                            }
                                            "6001" -> {
                                                clickStatistics("30008_paycancel")
                                            }
                                            "6004" -> {

                                            }
                                        }
                                        // Failure is reported only when memo is a non-empty
                                        // string; e.g. status 6001 with a memo records the cancel
                                        // statistic and then passes that memo to failAction, while
                                        // an empty memo triggers no callback.
                                        if (payResult != null && payResult.isNotEmpty()) {
                                            failAction(payResult)
                                        }
                                    }
                                }.start()
                            }
                            else -> {
                            }
                        }
                    },
                    {
                        failAction(it)
                    }
                )
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // This stops a pending order request, but a payment thread that has already started keeps
        // running.
        sendRedPacketRequest?.cancel()
    }
    /**
     * 服务费：低于18元时收取10%，否则不收
     */
    fun getServiceCharge(money :Int) :Int{
        // Amounts below 1800 pay 10% truncated toward zero, e.g. 1005 gives 100; 1800 and above
        // pay nothing.
        return (money * (if (money < 18 * 100) 0.1f else 0f)).toInt()
    }
}
