package com.renlalio.baselibrary.network

import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.renlalio.baselibrary.BaseConstant

/**
 * Volley的POST请求，返回的StringRequest可用来取消请求。
 * 设置了系统属性location.server（例如http://127.0.0.1:18080）时，每个请求地址的scheme、host和端口都换成它，路径和参数不变。
 */
object LocationNetworkUtil {

    private val queue: RequestQueue by lazy { Volley.newRequestQueue(BaseConstant.context) }

    /** 按location.server改写地址，未设置时原样返回 */
    fun serverUrl(url: String): String {
        val server = System.getProperty("location.server")?.trimEnd('/')
        if (server.isNullOrBlank()) return url
        val rest = url.substringAfter("://")
        val slash = rest.indexOfFirst { it == '/' || it == '?' }
        return server + if (slash < 0) "" else rest.substring(slash)
    }

    fun sendPost(
        url: String,
        params: Map<String, Any>,
        successAction: (String) -> Unit,
        failAction: (String) -> Unit
    ): StringRequest {
        val request = object : StringRequest(Method.POST, serverUrl(url), { successAction(it) },
            { failAction(it.message ?: it.toString()) }) {
            // a value may be a platform null (e.g. ANDROID_ID): it is left out
            override fun getParams(): Map<String, String> =
                params.entries.mapNotNull { (key, value: Any?) -> value?.let { key to it.toString() } }.toMap()
        }
        queue.add(request)
        return request
    }

    fun sendPostSecret(
        url: String,
        params: Map<String, String>,
        success: (String) -> Unit,
        error: (String) -> Unit
    ): StringRequest = sendPost(url, params, success, error)
}
