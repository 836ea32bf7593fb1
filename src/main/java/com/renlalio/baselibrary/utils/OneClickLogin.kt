/*
 * Runs one-click login for one ComponentActivity using that activity's LoginViewModel. Both
 * failure paths, no token and a rejected login, end in toPhoneLogin. Success only shows a toast
 * here.
 */
package com.renlalio.baselibrary.utils

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.stub.CarrierAuth

/**
 * 本机号码一键登录：向运营商认证取得token后用LoginViewModel.oneClickLogin登录；
 * 一键登录不可用或失败时提示并转到短信验证码登录（已在短信登录页时留在该页）。
 */
class OneClickLogin(private val activity: ComponentActivity) {

    /**
     * Because this is lazy, the ViewModel is only looked up once a token has been obtained. It
     * lives in the activity's ViewModelStore, so it is shared with other users of that activity.
     */
    private val loginViewModel by lazy { ViewModelProvider(activity)[LoginViewModel::class.java] }

    fun getLoginToken() {
        val token = CarrierAuth.requestToken(activity)
        if (token == null) {
            activity.toast("本机号码一键登录不可用，请使用验证码登录")
            toPhoneLogin()
            return
        }
        loginViewModel.oneClickLogin(token, {
            activity.toast("登录成功")
        }, {
            activity.toast("一键登录失败，请使用验证码登录")
            toPhoneLogin()
        })
    }

    private fun toPhoneLogin() {
        // Does not start a new page when already on the SMS login page, so no second copy of it is
        // stacked.
        if (activity !is PhoneLoginActivity) activity.startActivity(Intent(activity, PhoneLoginActivity::class.java))
    }
}
