/*
 * Shows a login prompt dialog whose confirm button starts one-click login; both the OneClickLogin
 * helper and the dialog are built lazily on first use from the activity passed to the constructor.
 */
package com.renlalio.location.model

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.MyDialog2
import com.renlalio.baselibrary.utils.OneClickLogin

class HomeActivityViewModel(activity: ComponentActivity) : ViewModel() {

    internal val oneClickLogin by lazy { OneClickLogin(activity) }

    /**
     * 点击后去登录
     */

    private val tipLoginDialog by lazy {
        val myDialog2 = MyDialog2(activity)
        with(myDialog2){
            setTitle("请先登录账号")
            setContextText("您还未登录，请先登录")
            setConfirmText("去登录")
            setConfirmAction {
                oneClickLogin.getLoginToken()
            }
        }
        myDialog2
    }


    fun showLoginDialog(){
        tipLoginDialog.show()
    }
}
