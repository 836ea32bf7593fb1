/*
 * Holds the logged-in user's profile, parsed by Gson from a JSON string stored in SPUtil under one
 * key, and publishes the parsed copy through a shared LiveData. The LiveData is filled once when
 * the companion is first used. After that, updateUserInfo stores new JSON and reparses it so
 * observers see the change. Properties have private setters, so outside code cannot change them
 * and their values come from the parsed JSON.
 */
package com.renlalio.baselibrary.bean

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.renlalio.baselibrary.utils.SPUtil

/**
 * Property names match the JSON keys Gson fills by name, so renaming one leaves it at its default
 * after parsing.
 */
class LoginBean {

    var uuidfirst: String? = null
        private set
    var id: Long = 0
        private set
    var checkpass: String? = null
        private set
    var charm: Int = 0
        private set
    var usertype: Int = 0
        private set
    var chargeold: Int = 0
        private set
    var cdrcount: Int = 0
        private set
    var addver: String? = null
        private set
    var videoprice: Int = 0
        private set
    var gifts: String? = null
        private set
    var noticeid: Int = 0
        private set
    var amountmoney: String? = null
        private set
    var isforbid: Int = 0
        private set
    var adduuid: String? = null
        private set
    var logincount: Int = 0
        private set
    var forbidreason: String? = null
        private set
    var concerned: Int = 0
        private set
    var tvreceivecall: Int = 0
        private set
    var invitation: Int = 0
        private set
    var goldcoin: Int = 0
        private set
    var report: Int = 0
        private set
    var vipexpiretime: String? = null
        private set
    var mobile: String? = null
        private set
    var rich: Int = 0
        private set
    var cdrtime: Int = 0
        private set
    var partnerlevel: Int = 0
        private set
    var offlinemsg: Int = 0
        private set
    var addip: String? = null
        private set
    var activedays: Int = 0
        private set
    var concern: Int = 0
        private set
    var lastip: String? = null
        private set
    var addtime: String? = null
        private set
    var nickname: String? = null
        private set
    var activetime: String? = null
        private set
    var star: Int = 0
        private set
    var lastplat: String? = null
        private set
    var channelid: String? = null
        private set
    var view: Int = 0
        private set
    var partner: String? = null
        private set
    var forbidtime: String? = null
        private set
    var virginid: Int = 0
        private set
    var password: String? = null
        private set
    var tv: Int = 0
        private set
    var addplat: Int = 0
        private set
    var unique: String? = null
        private set
    var lasttime: String? = null
        private set
    var partnertime: String? = null
        private set
    var chargecount: Int = 0
        private set
    var lastver: String? = null
        private set
    var now: String? = null
        private set
    var vip: Int = 0
        private set
    var smallcash: Int = 0
        private set
    var medals: String? = null
        private set
    var openid: String? = null
        private set
    var type: Int = 0
        private set
    var lastuuid: String? = null
        private set
    var credit: Int = 0
        private set
    var callprice: Int = 0
        private set

    companion object {
        /**
         * Reading and writing both use this one key, so changing it loses access to login data
         * saved earlier.
         */
        private const val LOGIN_INFO = "login_info_key"
        /**
         * Starts with whatever was saved before; missing or unparsable JSON yields null instead of
         * an exception, so observers must handle a null user.
         */
        val liveData = MutableLiveData<LoginBean?>(
            try {
                Gson().fromJson(SPUtil.getInstance().getString(LOGIN_INFO), LoginBean::class.java)
            } catch (e: Exception) {
                null
            }
        )

        /**
         * 是否Vip
         */
        fun isVip(): Boolean = liveData.value?.vip ?: 0 > 0

        /**
         * Re-reads the stored JSON instead of using the caller's string, so liveData matches the
         * saved text; assigning value must happen on the main thread.
         */
        private fun refreshUserInfo(): LoginBean? {
            val bean = try {
                Gson().fromJson(SPUtil.getInstance().getString(LOGIN_INFO), LoginBean::class.java)
            } catch (e: Exception) {
                null
            }
            liveData.value = bean
            return bean
        }

        /**
         * The order matters: refreshing before saving would publish the previously stored user.
         * Invalid JSON is still saved, and null is then published.
         */
        fun updateUserInfo(str: String) {
            SPUtil.getInstance().putString(LOGIN_INFO, str)
            refreshUserInfo()
        }

    }

}
