/*
 * Sets up the app once at process start. It names the home activity class, registers lifecycle
 * callbacks and signs in a visitor user, then initializes the entry pay dialog and logging.
 */
package com.renlalio.mybase

import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.dialog.EnterAppPayDialogUtil
import com.renlalio.location.keep.AppLog

/**
 * 全局入口
 */
class AppApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        //请设置入口Activity类
        BaseConstant.homeActivityCls = HomeActivity::class.java
        // Registered in onCreate, so the callbacks see every activity created after this point.
        registerActivityLifecycleCallbacks(LifecycleCallbacks.instance)
        //初始化一个用户信息
        UserInfo2.visitorLogin()
        EnterAppPayDialogUtil.init()  //进入App的弹框
        AppLog.init()


    }
}
