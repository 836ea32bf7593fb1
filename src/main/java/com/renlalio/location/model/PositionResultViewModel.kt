/*
 * Sends two one-off actions for the logged-in user, deleting a photo position and requesting a red
 * packet refund, and reports each outcome through success and failure callbacks. Each action keeps
 * its last request, so a repeat call cancels the pending one and onCleared cancels both.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class PositionResultViewModel : ViewModel() {
    /**
     * Kept so a second delete can cancel the first and onCleared can cancel it.
     */
    private var deleteRequest:StringRequest?=null
    private var refundRequest:StringRequest?=null

    /**
     * 删除照片定位
     */
    fun deletePicturePosition(id:Int,successAction:()->Unit,failAction:(String)->Unit){
        UserInfo2.getUserInfo()?.let { userInfo->
            val params= mutableMapOf<String,Any>()
            params["user_id"]="${userInfo.user_id}"
            params["photo_id"]="$id"
            // Only the latest delete stays pending.
            deleteRequest?.cancel()
            deleteRequest=LocationNetworkUtil.sendPostSecret("http://api.example/location/redbagpicture/pictureRemove",params,{
                iLog(this,it,"删除照片定位")
                try {
                    val jsonObject=JSONObject(it)
                    // getString returns the numeric code 200 as "200", so this check works whether
                    // the server sends the code as a number or as a string.
                    val code=jsonObject.getString("code")
                    if(code=="200"){
                        successAction()
                    }else{
                        val msg=jsonObject.getString("msg")
                        failAction(msg)
                    }
                }catch (e:Exception){
                    // On a parse error the raw response body is passed on as the failure message.
                    failAction(it)
                }
            },{
                iLog(this,it,"删除照片定位")
                // Network errors become a fixed message rather than the error text.
                failAction("服务异常")
            })
        }?:let {
            failAction("未登录")
        }
    }

    /**
     * 申请退款
     */
    fun refundRequest(id:Int,successAction:()->Unit,failAction:(String)->Unit){
        UserInfo2.getUserInfo()?.let { userInfo->
            val params= mutableMapOf<String,Any>()
            params["user_id"]="${userInfo.user_id}"
            params["red_id"]="$id"
            refundRequest?.cancel()
            refundRequest=LocationNetworkUtil.sendPostSecret("http://api.example/location/redbagpicture/refund",params,{
                iLog(this,it,"申请红包退款")
                try {
                    val jsonObject=JSONObject(it)
                    val code=jsonObject.getString("code")
                    if(code=="200"){
                        successAction()
                    }else{
                        val msg=jsonObject.getString("msg")
                        failAction(msg)
                    }
                }catch (e:Exception){
                    // As with delete, unparseable responses pass the raw body to failAction.
                    failAction(it)
                }
            },{
                iLog(this,it,"申请红包退款")
                // Unlike delete, the error text itself is passed on.
                failAction(it)
            })
        }?:let {
            failAction("未登录")
        }
    }

    override fun onCleared() {
        super.onCleared()
        deleteRequest?.cancel()
        refundRequest?.cancel()
    }
}
