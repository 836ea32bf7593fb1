/*
 * Takes a payment by posting the order to a backend, opening the returned counter URL in an
 * external viewer, then polling a caller-supplied check every 500 ms once the host activity
 * returns to the foreground. startWxPay must run first: it stores the check and sets the flag that
 * onStart consumes, and the polling coroutine is bound to the activity's lifecycle scope.
 */
package com.renlalio.location.model

import android.content.Intent
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonParser
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LakalaPay<T>(val activity: ComponentActivity,val oldVipInfo:T) : LifecycleObserver{
    private var job: Job?=null
    /**
     * Set only after the payment page opens, and cleared in onStart, so each launch starts polling
     * once.
     */
    private var isToWxPay = false
    private var paySuccessCall:(()->Unit)?=null
    private var askVipOk:((T)->Boolean)?=null

    init {
        activity.lifecycle.addObserver(this)
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart(){
        if (isToWxPay){
            isToWxPay = false
            // Stops any earlier polling loop so two never run together.
            job?.cancel()
            // Back from the payment page: poll the VIP state until it reports success
            job = activity.lifecycleScope.launch {
                while (true){
                    // A null check never matches, so polling continues until the activity's scope
                    // ends.
                    if (askVipOk?.invoke(oldVipInfo) == true){
                        paySuccessCall?.invoke()
                        cancel()
                    }
                    // After cancel() above, this delay throws and the loop ends.
                    delay(500)
                }
            }

        }
    }

    fun setPaySuccessCall(action:()->Unit){
        paySuccessCall = action
    }

    fun  startWxPay(bean: PayBean2,askVipOk:(T)->Boolean){
        this.askVipOk = askVipOk
        iLog("拉卡拉支付")
        LocationNetworkUtil.sendPostSecret(
            "https://pay.example/usercenter/payment/kaweixinPayment",
            bean.toMap(),
            {
            iLog(it,"支付后台返回")
                // The response must hold data.counter_url, or this callback throws.
                val jsonObject = JsonParser.parseString(it).asJsonObject.getAsJsonObject("data")
                val url = jsonObject.get("counter_url").asString
                activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data =Uri.parse(url)
                })
                isToWxPay = true
            },{
                iLog(it, "支付失败")
            })
    }


}
