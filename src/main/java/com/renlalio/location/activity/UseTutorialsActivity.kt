/*
 * Shows a tutorial screen whose one button opens this app's page in the system settings.
 */
package com.renlalio.location.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R

/**
 * 使用教程：没有轨迹时怎样让对方保持定位，并可直接打开本应用的系统设置
 */
class UseTutorialsActivity : AppCompatActivity(R.layout.activity_use_tutorials) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.toAppSettings).setOnClickListener {
            try {
                // The package: Uri selects this app's details page; where that screen cannot be
                // opened, the toast asks the user to find the app by hand.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            } catch (e: Exception) {
                toast("请在系统设置中找到本应用")
            }
        }
    }
}
