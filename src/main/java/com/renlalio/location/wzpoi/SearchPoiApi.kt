/*
 * Searches for places by name within a city over HTTPS and returns the parsed results wrapped in a
 * Result. search builds a GET URL with both arguments URL-encoded and logs it with the access_key
 * value masked. It then passes the URL through LocationNetworkUtil.serverUrl and runs the blocking
 * call on the IO dispatcher. Successful responses are parsed by Gson into a list of
 * SearchPoiResult. Non-success codes and exceptions raised while sending or parsing come back as
 * Result.failure.
 */
package com.renlalio.location.wzpoi

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object SearchPoiApi {

    /**
     * 创建 http 请求客户端
     */
    private val okHttpClient by lazy { OkHttpClient() }

    private val gson = Gson() // 创建 json 解析器

    /**
     * 搜索POI
     */
    suspend fun search(keyWord: String, city: String): Result<List<SearchPoiResult>?> {
        // URLEncoder turns a space in either argument into '+', and UTF-8 is always supported, so
        // encode does not throw here.
        val url = "https://api.newayz.com/location/scenario/v1/placesearch?name=${URLEncoder.encode(keyWord, "UTF-8")}&access_key=YOUR_ACCESS_KEY&city=${URLEncoder.encode(city, "UTF-8")}"
        // 日志中隐去 access_key
        iLog(url.replace(Regex("access_key=[^&]*"), "access_key=***"), "发出请求")
        val request: Request = Request.Builder()
            .url(LocationNetworkUtil.serverUrl(url))
            .get()
            .build()
        return withContext(Dispatchers.IO) {
            runCatching {// 捕获异常并包装为 Result
                // execute blocks the thread, so it runs on the IO dispatcher. It sits inside
                // runCatching, so a network exception is returned as a failure.
                val response: Response = okHttpClient.newCall(request).execute() // 发出请求
                if (response.isSuccessful) { // 请求成功
                    val json: String? = response.body?.string()
                    response.iLog(json, "请求响应" + url.takeLast(10))
                    // A successful response with no body yields a successful Result holding null
                    // rather than a failure.
                    return@runCatching json?.let {
                        val type = object : TypeToken<List<SearchPoiResult>>() {}.type
                        gson.fromJson<List<SearchPoiResult>>(it, type)
                    }
                } else {
                    try {
                        // peekBody reads at most 1024 bytes without consuming the body, so a large
                        // error page is only partly logged.
                        val body = response.peekBody(1024).string() // 获取返回的内容并取前1024个字节
                        response.eLog(body, "请求响应" + url.takeLast(10))
                    } catch (e: Exception) {
                        // 获取返回内容失败
                        response.eLog("网络请求失败", "请求响应" + url.takeLast(10))
                    }
                    response.close()
                    // error throws IllegalStateException, which runCatching turns into
                    // Result.failure carrying the status code and message; the response has
                    // already been closed just above.
                    error("网络请求失败,code:${response.code},message:${response.message}")
                }
            }
        }
    }
}
