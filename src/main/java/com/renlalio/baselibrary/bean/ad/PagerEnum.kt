/*
 * Each constant names a page whose configuration AdUtil stores as raw JSON in SPUtil, and
 * getAdConfig parses it back into AdPager on demand. The companion turns these configs into
 * feature switches, with defaults for missing data and overrides for some channels. It also
 * manages a one-time trial per user, whose expiry timestamp and used flag live in SPUtil keyed by
 * user id. tryTrial writes the expiry that trialTime and trialExpireTime later read.
 */
package com.renlalio.baselibrary.bean.ad

import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.SPUtil
import kotlin.random.Random

enum class PagerEnum(val key: String) {
    start_page("start_page"),
    exit_page("exit_page"),
    ///对话框页
    alert_page("alert_page"),
    ///免费页
    freeuse_page("freeuse_page"),
    ///隐私政策勾选页
    select_agreement_page("select_agreement_page"),
    ///试用页
    freetrial_page("freetrial_page"),
    ;

    fun getAdConfig(): AdPager? {
        var adTypeModel: AdPager? = null
        try {
            val string = SPUtil.getInstance().getString(key, null)
            // A missing or unparseable stored string leaves the result null, so every switch below
            // falls back to its default.
            adTypeModel = Gson().fromJson(string, AdPager::class.java)
        } catch (e: Exception) {
            adTypeModel = null
        }
        return adTypeModel
    }

    fun putAdConfig(adPager: String) {
        SPUtil.getInstance().putString(key, adPager)
    }

    companion object {
        private const val TRY_TRIAL_KEY = "try_trial_k_2"
        private const val TRY_TRIAL_TIME = "try_trial_time_"

        fun getPayAndFriendsNewSwitch(): Boolean {
            val adConfig = start_page.getAdConfig()
            // pay_add 1 forces false and 2 forces true; any other value, or no config at all,
            // gives a fresh random answer on each call.
            return when (adConfig?.spread_screen?.pay_add) {
                1 -> false
                2 -> true
                else -> {
                    Random.Default.nextBoolean()
                }
            }
        }

        fun getAlertSwitch(): SwitchInfo {
            val adConfig = alert_page.getAdConfig()
            val adType = adConfig?.native_screen
            iLog(adType.toString(), "对话框开关")
            // Only an explicit true status enables the alert. The count defaults to 10 only when
            // no native_screen config exists; otherwise the configured times is kept.
            return if (adType?.status == true) {
                SwitchInfo(true, adType.times)
            } else SwitchInfo(false, adType?.times ?: 10)
        }

        /**
         * 免费开关
         * @return 默认为开
         */
        fun getFreeuseSwitch(): Boolean {
            val adConfig = freeuse_page.getAdConfig()
            val adType = adConfig?.native_screen
            iLog(adType.toString(), "免费开关")
            return adType?.status ?: true
        }

        /**
         * 隐私政策勾选框开关
         * @return 默认为关
         */
        fun getAgreementSwitch(): Boolean {
            if (BaseConstant.channel == "_huawei") {
                iLog("隐私政策勾选开关，_huawei-常关")
                return false
            }
            if (BaseConstant.channel == "_huawei") {
                iLog("隐私政策勾选开关，_huawei-常关")
                return false
            }
            if (BaseConstant.channel == "_vivo") {
                iLog("隐私政策勾选开关，_vivo-常关")
                return false
            }

            val adConfig = select_agreement_page.getAdConfig()
            val adType = adConfig?.native_screen
            iLog(adType.toString(), "隐私政策勾选开关")
            return adType?.status ?: false
        }

        /**
         * 是否是试用
         */
        fun getFreetrialSwitch(): SwitchInfo {
            val adConfig = freetrial_page.getAdConfig()
            val adType = adConfig?.native_screen
            // On _vivo and _huawei the trial is always on, whatever the status, with twice the
            // configured time; with no config that is 60 * 2 = 120.
            if (BaseConstant.channel == "_vivo" || BaseConstant.channel == "_huawei") {
                val time = (adType?.times ?: 60) * 2
                return SwitchInfo(true, time)
            }
            iLog(adType.toString(), "试用开关")
            return if (adType?.status == true) {
                SwitchInfo(true, adType.times)
            } else SwitchInfo(false, adType?.times ?: 60)
        }

        /**
         * 试用到期时间
         */
        fun trialExpireTime(): Long {
            return UserInfo2.userInfo?.let {
                // Gives the stored expiry in epoch milliseconds, or 0 when no user is logged in.
                return@trialExpireTime SPUtil.getInstance().getLong(TRY_TRIAL_TIME + it.user_id)
            } ?: 0
        }

        /**
         * 是否允许试用时间
         * return true:未过期，false:过期
         */
        fun trialTime(): Boolean {
            return UserInfo2.userInfo?.let {
                return@trialTime System.currentTimeMillis() < SPUtil.getInstance()
                    .getLong(TRY_TRIAL_TIME + it.user_id)
            } ?: false
        }

        fun tryTrial(action: (Boolean, String) -> Unit) {
            UserInfo2.userInfo?.let {
                // The used flag is set once per user id and never cleared here, so a second
                // request is refused even after the trial has expired.
                if (SPUtil.getInstance().getBoolean(TRY_TRIAL_KEY + it.user_id, false)) {
                    action.invoke(false, "每个用户只能申请试用一次")
                } else {
                    val freetrialSwitch = getFreetrialSwitch()
                    // time is treated as seconds. For example, 120 sets an expiry 120,000 ms from
                    // now, and the message reports 120 / 60 = 2 minutes.
                    val millis = freetrialSwitch.time * 1000L
                    SPUtil.getInstance()
                        .putLong(TRY_TRIAL_TIME + it.user_id, System.currentTimeMillis() + millis)
                    SPUtil.getInstance().putBoolean(TRY_TRIAL_KEY + it.user_id, true)
                    action.invoke(true, "恭喜您，成功试用" + freetrialSwitch.time / 60 + "分钟")
                    // Reassigning the same value re-notifies LiveData observers so they re-check
                    // trial state.
                    UserInfo2.userInfoLiveData.value = UserInfo2.userInfoLiveData.value
                }
            } ?: action.invoke(false, "请先登录")
        }

        /**
         * 是否开临开页广告
         */
        fun getAdStatus(): Boolean {
            val adConfig = start_page.getAdConfig()
            // Splash ads stay off unless the start_page config explicitly enables them.
            return adConfig?.spread_screen?.status ?: false
        }

        /**
         * 开屏页广告时间
         */
        fun getSplashAdTime(): Int {
            val adConfig = start_page.getAdConfig()
            return adConfig?.spread_screen?.times ?: 0
        }
    }

    class SwitchInfo(val state: Boolean, val time: Int)
}
