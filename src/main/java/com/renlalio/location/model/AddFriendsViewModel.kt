package com.renlalio.location.model

import androidx.lifecycle.ViewModel

import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

import org.json.JSONObject

/**
 * description : 添加好友页面的 viewmodel
 */
class AddFriendsViewModel: ViewModel() {

    private var addFriend: StringRequest?=null

    /**
     * 发送请求
     *
     */
    fun requestAddFriends(userId:Int,
                          phoneNumber: String,
                          successAction:()->Unit,
                          failAction:(String)->Unit){
        // Cancels the previous request first, so only the latest call's callbacks run.
        addFriend?.cancel()
        addFriend= LocationNetworkUtil.sendPostSecret(
            "http://position.locator.example/location/notice/sendInvite", mapOf(
                Pair("user_id",userId.toString()),
                Pair("fred_phone",phoneNumber),
                Pair("user_type","21")
            ), success = {
                iLog(this,it, "添加好友请求")
                try {
                    // Malformed JSON, or a missing msg or code, ends in the catch block with the
                    // generic failure text.
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    val code = jsonObject.getInt("code")
                    // Only code 200 counts as success; any other code passes the server's msg to
                    // failAction.
                    if (code == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("发送好友请求失败")
                    e.printStackTrace()
                }
            }, error = {
                failAction("发送好友请求失败,$it")
                eLog(this,it, "添加好友请求")
            })
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling here keeps callbacks from reaching a screen that no longer exists.
        addFriend?.cancel()
    }

}
