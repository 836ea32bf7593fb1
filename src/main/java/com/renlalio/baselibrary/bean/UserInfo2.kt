/*
 * Keeps the logged-in user as JSON in SPUtil and mirrors the parsed value in a LiveData that
 * screens observe. Every change goes through publish. publish sets the value directly on the main
 * thread and posts it from other threads. updateUserInfo and logOut change storage first and then
 * publish. visitorLogin publishes the saved user at once, then asks the server for a fresh copy,
 * which goes back through updateUserInfo on success.
 */
package com.renlalio.baselibrary.bean

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

/**
 * 已登录的用户：保存在SPUtil中，并通过LiveData通知
 */
object UserInfo2 {

    private const val USER_INFO = "user_info_key"

    class UserInfo(
        val user_id: Int = 0,
        val user_mobile: String? = null,
        /** 1为会员中 */
        val vip: Int = 0,
        val vip_expire_time: String? = null,
        /** 1为永久会员 */
        val vip_permanent: Int = 0
    ) {
        fun isPermanentVip(): Boolean = vip_permanent == 1

        /**
         * A permanent member counts as VIP even when vip is not 1.
         */
        fun isVip(): Boolean = vip == 1 || isPermanentVip()
    }

    /**
     * Loaded from storage when the object is first touched, so SPUtil and BaseConstant.context
     * must already be usable by then.
     */
    val userInfoLiveData = MutableLiveData<UserInfo?>(read())

    /**
     * JvmName stops this getter from clashing on the JVM with the getUserInfo function below,
     * which has the same signature.
     */
    @get:JvmName("currentUserInfo")
    val userInfo: UserInfo? get() = userInfoLiveData.value

    fun getUserInfo(): UserInfo? = userInfo

    /** 会员或试用未过期 */
    fun isVip(): Boolean = userInfo?.isVip() == true || PagerEnum.trialTime()

    fun observe(owner: LifecycleOwner, observer: (UserInfo?) -> Unit) {
        userInfoLiveData.observe(owner) { observer(it) }
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed; Gson returns null for a
     * null string.
     */
    private fun read(): UserInfo? = try {
        Gson().fromJson(SPUtil.getInstance().getString(USER_INFO), UserInfo::class.java)
    } catch (e: Exception) {
        null
    }

    private fun publish(info: UserInfo?) {
        // From a background thread, postValue delivers later, so userInfo can still return the old
        // value right after this call.
        if (Looper.myLooper() == Looper.getMainLooper()) userInfoLiveData.value = info
        else userInfoLiveData.postValue(info)
    }

    /** 保存服务器返回的用户json并通知 */
    fun updateUserInfo(str: String) {
        SPUtil.getInstance().putString(USER_INFO, str)
        publish(read())
    }

    fun logOut() {
        SPUtil.getInstance().remove(USER_INFO)
        publish(null)
    }

    /**
     * 恢复保存的用户，并从服务器刷新（会员状态等）
     */
    fun visitorLogin() {
        // Without a saved user there is nothing to refresh, so no request is sent.
        val saved = read() ?: return
        publish(saved)
        LocationNetworkUtil.sendPostSecret("https://location-api.example/location/user/userInfo",
            mapOf("user_id" to saved.user_id.toString(), "user_type" to "21"),
            {
                try {
                    val json = JSONObject(it)
                    // Any code other than 200 leaves the stored user unchanged. A parse error is
                    // only logged.
                    if (json.getInt("code") == 200) updateUserInfo(json.getString("data"))
                } catch (e: Exception) {
                    iLog(this, it, "刷新用户信息")
                }
            },
            { iLog(this, it, "刷新用户信息") })
    }
}
