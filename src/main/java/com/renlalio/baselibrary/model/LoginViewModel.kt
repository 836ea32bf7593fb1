/*
 * Sends three kinds of phone-login request: one asks for an SMS code, one binds a mobile number
 * using a code key, and one logs in with a one-click token. Each method builds a map of string
 * parameters and posts it through LocationNetworkUtil.sendPostSecret. It then parses the reply as
 * JSON with an integer "code" and a string "msg". A code of 200 calls successAction; any other
 * code passes msg to failAction. The bind and one-click methods first hand the "data" string to
 * UserInfo2.updateUserInfo, so stored user info changes before the caller hears of success.
 */
package com.renlalio.baselibrary.model

import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class LoginViewModel: ViewModel() {
    fun getVerifyCode(phoneNumber: String,
                      successAction: () -> Unit,
                      failAction: (String) -> Unit){
        val params = mapOf("user_type" to "21","mobile" to phoneNumber)
        LocationNetworkUtil.sendPostSecret("https://location-api.example/location/user/sendCode",
            params,
            {
                iLog(this, it,"发送验证码")
                try {
                    val json = JSONObject(it)
                    val code = json.getInt("code")
                    val msg = json.getString("msg")
                    if (code == 200){
                        successAction()
                    }else{
                        failAction(msg)
                    }
                }catch (e: Exception){
                    failAction("发送失败")
                }
            },
            {
                iLog(this, it, "发送验证码")
                failAction("发送失败")
            })
    }
    fun bindMobile(phoneNumber: String,
                   code_key: String,
                   successAction: () -> Unit,
                   failAction: (String) -> Unit){

        // user_unique reads ANDROID_ID through BaseConstant.context, so BaseConstant must be set
        // up before this runs; oneClickLogin sends the same device fields.
        val params = mapOf("mobile" to phoneNumber,
            "code_key" to code_key,
            "user_version" to BaseConstant.versionName,
            "user_platform" to BaseConstant.channel,
            "user_package" to BaseConstant.context.packageName,
            "user_system" to "1",
            "user_pkg_chn" to BaseConstant.appName,
            "user_type" to "21",
            "user_unique" to android.provider.Settings.System.getString(BaseConstant.context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
        )
        LocationNetworkUtil.sendPostSecret("https://location-api.example/location/user/bindMobile",
            params,
            {
                try {
                    val json = JSONObject(it)
                    val code = json.getInt("code")
                    val msg = json.getString("msg")
                    if (code == 200){
                        val data = json.getString("data")
                        UserInfo2.updateUserInfo(data)
                        successAction()
                    }else{
                        failAction(msg)
                    }
                }catch (e: Exception){
                    failAction(it)
                }
                // Logging comes after the callbacks here, while the other two methods log first.
                iLog(this, it)
            },
            {
                iLog(this, it)
                failAction(it)
            })

    }

    fun oneClickLogin(token: String,
                      successAction: () -> Unit,
                      failAction: (String) -> Unit){
        val params = mapOf("ali_token" to token,
            "user_unique" to android.provider.Settings.System.getString(BaseConstant.context.contentResolver, android.provider.Settings.Secure.ANDROID_ID),
            "user_version" to BaseConstant.versionName,
            "user_platform" to BaseConstant.channel,
            "user_package" to BaseConstant.context.packageName,
            "user_system" to "1",
            "user_pkg_chn" to BaseConstant.appName,
            "user_type" to "21")
        // This request goes to a different host from the other two methods.
        LocationNetworkUtil.sendPostSecret("https://login-api.example/location/user/keyLogin",
            params,
            {
                iLog(this, it,"阿里云一键登录")
                try {
                    val json = JSONObject(it)
                    val code = json.getInt("code")
                    val msg = json.getString("msg")
                    if (code == 200){
                        val data = json.getString("data")
                        UserInfo2.updateUserInfo(data)
                        successAction()
                    }else{
                        failAction(msg)
                    }
                }catch (e: Exception){
                    failAction("登录失败")
                }
            },
            {
                iLog(this, it,"阿里云一键登录")
                failAction(it)
            })

    }
}
