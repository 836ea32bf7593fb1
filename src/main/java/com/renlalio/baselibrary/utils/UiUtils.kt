/*
 * Extension helpers for activities and fragments that build a full-width dialog from a layout, ask
 * for runtime permissions and run intent injection. Both requestPermission variants follow the
 * same path: below Android M they report success at once, otherwise they return true only when
 * every listed permission is already granted. If not, they show a confirmation dialog whose
 * positive button starts the system request and return false, so the caller must handle the result
 * in its permission callback using the same requestCode.
 */
package com.renlalio.baselibrary.utils

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.renlalio.baselibrary.annotation.InjectIntent

/**
 * A style of 0 means no theme argument is passed, so the dialog uses the default dialog theme.
 */
fun Activity.createDialog(resId:Int,style:Int=0): Dialog {


    val dialog=if(style!=0){
        Dialog(this,style)
    }else{
        Dialog(this)
    }

    // The transparent background and zero padding let the inflated layout reach the window edges;
    // setLayout then makes the window full width and only as tall as its content.
    dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
    dialog.window?.decorView?.setPadding(0,0,0,0)
    dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT)
    dialog.setContentView(resId)
    return dialog

}

fun Activity.requestPermission(permission:Array<String>,message:String,requestCode:Int=0,negativeAction:(()->Unit)?=null):Boolean{
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
        return true
    }
    permission.map {
        ContextCompat.checkSelfPermission(this, it)
    }.let {
        // An empty permission array also returns true here, because all() on an empty list is
        // true.
        if(it.all { it==PackageManager.PERMISSION_GRANTED }){ return true}
    }

    AlertDialog.Builder(this)
        .setTitle("请求权限")
        .setMessage(message)
        .setPositiveButton("去申请"){ _: DialogInterface, _: Int ->  requestPermissions(permission,requestCode)}
        .setNegativeButton("取消"){ _: DialogInterface, _: Int ->  negativeAction?.invoke() }
        .show()
    return false
}

fun Fragment.requestPermission(permission:Array<String>,message:String,requestCode:Int=0):Boolean{
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
        return true
    }
    permission.map {
        ContextCompat.checkSelfPermission(requireContext(), it)
    }.let {
        if(it.all { it==PackageManager.PERMISSION_GRANTED }){ return true}
    }

    AlertDialog.Builder(requireContext())
        .setTitle("请求权限")
        .setMessage(message)
        .setPositiveButton("去申请"){ _: DialogInterface, _: Int ->  requestPermissions(permission,requestCode)}
        .setNegativeButton("取消"){ _: DialogInterface, _: Int ->  }
        .show()
    return false
}


fun Activity.bindIntentData(){
    InjectIntent.injectIntent(this)
}

/**
 * Non-extension form of createDialog that always uses the default style.
 */
fun createDialog(activity: Activity, resId: Int): Dialog = activity.createDialog(resId)
