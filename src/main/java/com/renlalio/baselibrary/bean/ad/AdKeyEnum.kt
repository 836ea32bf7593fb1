/*
 * Holds advertising SDK ids as enum constants. Each constant's current value is read from SPUtil
 * under the constant's own name and falls back to the constructor default. initKey overwrites both
 * the in-memory value and the stored copy from a JSON object keyed by constant names.
 */
package com.renlalio.baselibrary.bean.ad

import com.renlalio.baselibrary.utils.SPUtil
import org.json.JSONObject

enum class AdKeyEnum(initKey: String) {
    kTouTiaoAppKey("YOUR_TOUTIAO_APP_ID"),
    kTouTiaoKaiPing("YOUR_TOUTIAO_SPLASH_ID"),
    kTouTiaoBannerKey("YOUR_TOUTIAO_BANNER_ID"),
    kTouTiaoChaPingKey("YOUR_TOUTIAO_INTERSTITIAL_ID"),
    kTouTiaoJiLiKey("YOUR_TOUTIAO_REWARD_ID"),
    kTouTiaoSeniorKey("YOUR_TOUTIAO_SENIOR_ID"),

    kGDTMobSDKAppKey("YOUR_GDT_APP_ID"),
    kGDTMobSDKChaPingKey("YOUR_GDT_INTERSTITIAL_ID"),
    kGDTMobSDKKaiPingKey("YOUR_GDT_SPLASH_ID"),
    kGDTMobSDKBannerKey("YOUR_GDT_BANNER_ID"),
    kGDTMobSDKNativeKey("YOUR_GDT_NATIVE_ID"),
    kGDTMobSDKJiLiKey("YOUR_GDT_REWARD_ID"),

    ///全屏视频
    kTouTiaoFullScreenVideoKey(""),
    ///Draw视频广告
    kTouTiaoDrawVideoKey(""),
    ;

    var keyValue = SPUtil.getInstance().getString(name, initKey) ?: initKey
        private set

    companion object {
        fun initKey(jsonObject: JSONObject) {
            values().forEach {
                val value = jsonObject.optString(it.name)
                // Blank or absent entries keep the previous value, so a partial JSON only updates
                // the keys it carries.
                if (!value.isNullOrBlank()) {
                    it.keyValue = value
                    SPUtil.getInstance().putString(it.name, value)
                }
            }
        }
    }
}
