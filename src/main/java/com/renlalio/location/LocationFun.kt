/*
 * Gates member-only features on the login and VIP state held in UserInfo2. With no user it starts
 * one-click login, a VIP user runs the action, and anyone else is sent to the membership page.
 * toSeeFriendTrack passes through this gate and also needs the friend's seePermission before it
 * opens the track screen; otherwise it shows a notice.
 */
package com.renlalio.location

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.activity.ComponentActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.bean.UserBean

fun ComponentActivity.toSeeFriendTrack(userBean: UserBean){
    vipFun{
        if(userBean.seePermission()){
            startActivity(FriendTrackActivity.getIntent(this,userBean.user_id))
        }else{
            AlertDialog.Builder(this)
                .setMessage("抱歉，您没有权限查看对方的轨迹，请联系对方，允许您查看对方轨迹。")
                .setPositiveButton("确认"){ _: DialogInterface, _: Int -> }
                .show()
        }
    }
}

fun ComponentActivity.vipFun(action:()->Unit){
    if(UserInfo2.userInfo==null){
        OneClickLogin(this).getLoginToken()
    }else if(UserInfo2.isVip()){
        action()
    }else{
        startActivity(Intent(this,OpenMemberActivity::class.java))
    }
}

/**
 * Only a ComponentActivity is handed to OneClickLogin; other activities open PhoneLoginActivity. A
 * permanent VIP gets a toast instead of the membership page.
 */
fun Activity.openVip(){
    val data = UserInfo2.userInfo
    if(data==null){
        if(this is ComponentActivity){
            OneClickLogin(this).getLoginToken()
        }else{
            startActivity(Intent(this,PhoneLoginActivity::class.java))
        }
    }else if(data.isPermanentVip()){
        toast("您已经是永久会员")
    }else{
        startActivity(Intent(this,OpenMemberActivity::class.java))
    }

}
