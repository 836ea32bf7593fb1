/*
 * Base activity that applies a status bar colour and font shade through ImmersionBar during
 * onCreate. Subclasses override the two open hooks, which default to transparent and dark font.
 */
package com.renlalio.baselibrary.ui

import android.os.Bundle
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar

abstract class StateActivity(contentLayoutId: Int) : AppCompatActivity(contentLayoutId) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this).apply {
            statusBarColor(getStatusBarColor())
            statusBarDarkFont(isStatusBarDarkFont())
        }.init()
    }

    /**
     * Must return a color resource id, not a resolved colour value.
     */
    @ColorRes
    protected open fun getStatusBarColor(): Int =
        android.R.color.transparent

    protected open fun isStatusBarDarkFont(): Boolean = true
}
