/*
 * Sets BaseConstant.context to this application in onCreate; any code that reads that context has
 * to run after this call.
 */
package com.renlalio.baselibrary

import android.app.Application

/**
 * 基础Application：保存全局context，供BaseConstant和各工具类使用
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        BaseConstant.context = this
    }
}
