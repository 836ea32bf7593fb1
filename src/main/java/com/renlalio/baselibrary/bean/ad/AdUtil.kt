/*
 * Fetches remote ad configuration and sends a device report over Volley, sharing one lazily
 * created request queue. askADConfig reads the "data" object of the response and stores each
 * PagerEnum page's raw JSON string under that page's key. It then passes the "Advertisement"
 * object to AdKeyEnum.initKey. askIp sends a one-way report with package, version, channel and
 * device model, only for the _huawei channel and only within three days of versionCreateTime.
 */
package com.renlalio.baselibrary.bean.ad

import android.os.Build
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

object AdUtil {

    private val requestQueue by lazy { Volley.newRequestQueue(BaseConstant.context) }

    fun askADConfig(
        version: String = BaseConstant.context.packageManager.getPackageInfo(BaseConstant.context.packageName, 0).versionName,
        channel: String = BaseConstant.channel,
        name: String = BaseConstant.context.packageName
    ) {
        val url = LocationNetworkUtil.serverUrl(
            "http://203.0.113.10:8080/ytkapplicaton/twxLocation?name=$name&version=$version&channel=$channel")
        eLog(url, "广告url")

        val request = JsonObjectRequest(
            Request.Method.GET,
            url,
            null,
            { response ->
                val jsonObject = response.optJSONObject("data") ?: return@JsonObjectRequest
                iLog(jsonObject.toString(), "广告配置")
                try {
                    PagerEnum.values().forEach {
                        // Each page is read separately, so one missing key skips only that page
                        // and does not stop the AdKeyEnum update below.
                        try {
                            val string = jsonObject.getString(it.key)
                            it.putAdConfig(string)
                        } catch (e: Exception) {
                        }
                    }
                    AdKeyEnum.initKey(jsonObject.getJSONObject("Advertisement"))
                } catch (e: Exception) {
                }
            },
            {
            }
        )
        requestQueue.add(request)
    }

    fun askIp(versionCreateTime: Long) {
        if (BaseConstant.channel != "_huawei") {
            iLog("非华为渠道不获取ip")
            return
        }
        // Three days is 86,400,000 * 3L = 259,200,000 ms, and the Long factor keeps the product
        // from overflowing Int. For example, a build created four days ago is past this cutoff and
        // nothing is sent.
        if (System.currentTimeMillis() - 24 * 60 * 60 * 1000 * 3L > versionCreateTime) {
            iLog("已过期,时间超过${3 * 24 * 60L}分钟", "请求ip")
            return
        } else {
            iLog("未过期,还剩${(versionCreateTime - System.currentTimeMillis()) + 24 * 60 * 60 * 1000 * 3L}毫秒")
        }
        val version = BaseConstant.versionName
        val model = Build.BRAND + " " + Build.MODEL
        val url = LocationNetworkUtil.serverUrl("http://203.0.113.10:8080/ytkapplicaton/ipInsert") +
                "?name=${BaseConstant.context.packageName}" +
                "&version=$version&channel=${BaseConstant.channel}&model=${model.replace(" ", "_")}"
        iLog(url, "请求ip,url")
        val request = StringRequest(
            url,
            {
                iLog(it, "请求ip")
            },
            {
                iLog(it.stackTraceToString(), "请求ip")
            }
        )
        requestQueue.add(request)
    }
}
