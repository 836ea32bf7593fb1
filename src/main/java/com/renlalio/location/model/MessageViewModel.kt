package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.fragment.MessageFragment
import org.json.JSONObject

class MessageViewModel : ViewModel(){
    companion object{
        private const val LAST_MESSAGE_TIME_KEY = "last_message_id"

        // Stores the newest message time per user; older times are ignored
        fun updateMsgTime(lastTime : Long){
            if(lastTime <= oldMsgLastTime)return
            SPUtil.getInstance().putLong("${LAST_MESSAGE_TIME_KEY}_${UserInfo2.getUserInfo()?.user_id}",lastTime)
        }

        val oldMsgLastTime : Long get()  = SPUtil.getInstance().getLong("${LAST_MESSAGE_TIME_KEY}_${UserInfo2.getUserInfo()?.user_id}",0L)
    }
    private val gson = Gson()

    private val mapRequest = HashMap<MessageFragment.MessageType,StringRequest>()

    fun isNewMessage(call : (Boolean) -> Unit) {
        val userId = UserInfo2.getUserInfo()?.user_id?:return
        newMessage?.cancel()
        newMessage = LocationNetworkUtil.sendPostSecret("http://api.example/location/notice/lastMessage", mapOf("user_id" to userId.toString()),{
            iLog(this,it,"获取最后一条消息")
            val old = oldMsgLastTime
            try {
                val json = JSONObject(it)
                val messageBean = gson.fromJson(json.getJSONObject("data").toString(),MessageBean::class.java)
                call(messageBean.lastUpdateTime > old)
            }catch (e: java.lang.Exception){
                call(false)
                e.printStackTrace()
            }
        },{
            call(false)
            eLog(this,it,"获取最后一条消息")
        })

    }

    private var newMessage : StringRequest? =null

    private var getMessageList : StringRequest? =null

    fun requestMessage(messageType : MessageFragment.MessageType,
                       userId: Int,
                       page : Int,
                       successAction : ((MutableList<MessageBean>) -> Unit)? = null,
                       failAction : ((String) -> Unit)? = null){
        mapRequest[messageType]?.cancel()

        iLog(this,messageType.label+messageType.id,"请求消息消息列表")
        if(messageType == MessageFragment.MessageType.all)return
        mapRequest[messageType] = LocationNetworkUtil.sendPostSecret("http://api.example/location/notice/messageList",
            mapOf("user_id" to userId.toString(),"page" to page.toString(),"category" to messageType.id.toString(),"size" to "20"),{
                iLog(this,it,"获得消息列表," + messageType.label)
                try {
                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    if(json.getInt("code") == 200 ){

                        val listBean = ArrayList<MessageBean>()
                        val array = json.getJSONObject("data").getJSONArray("lists")
                        if (array != null && array.length() > 0) {
                            val length = array.length()
                            for (index in 0 until length) {
                                val item = array.getString(index)
                                listBean.add(gson.fromJson(item, MessageBean::class.java))
                            }
                        }
                        successAction?.invoke(listBean)
                    }else{

                        failAction?.invoke(msg)
                    }
                }catch (e : java.lang.Exception){

                    failAction?.invoke("获得消息列表失败")
                    e.printStackTrace()
                }
            },{
                failAction?.invoke("获得消息列表失败")
                eLog(this,it,"获得消息列表")
            })
    }

    private var agree : StringRequest? = null
    fun requestAgree(userId: Int,messageId : Int,sendout_user_id : Int,successAction: () -> Unit,failAction: (String) -> Unit){
        agree?.cancel()
        agree = LocationNetworkUtil.sendPostSecret("http://api.example/location/notice/allowInvite",
            mapOf("user_id" to userId.toString(),"fred_id" to sendout_user_id.toString(),"message_id" to messageId.toString()),
            {
                iLog(this,it,"同意添加好友")
                try {

                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    if (json.getInt("code") == 200) {

                        successAction()
                    }else{

                        failAction(msg)
                    }
                }catch (e : java.lang.Exception){

                    failAction("发送失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("发送失败")
                eLog(this,it,"同意添加好友")
            })
    }

    private var reject : StringRequest? = null
    fun requestReject(userId: Int,messageId : Int,successAction:()->Unit,failAction: (String) -> Unit){
        reject?.cancel()
        reject = LocationNetworkUtil.sendPostSecret("http://api.example/location/notice/refuseInvite",
            mapOf("user_id" to userId.toString(),"message_id" to messageId.toString()),
            {
                iLog(this,it,"拒绝添加好友")
                try {
                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    if (json.getInt("code") == 200) {
                        successAction()

                    }else{

                        failAction(msg)
                    }
                }catch (e : java.lang.Exception){

                    failAction("发送失败")
                    e.printStackTrace()
                }
            },{
                failAction("发送失败")
                eLog(this,it,"拒绝添加好友")
            })
    }

    private var lastTimeRequest : StringRequest? = null
    fun getLastMsgLastTime(userId: Int,successAction: (MessageBean) -> Unit,failAction: (String) -> Unit) {
        lastTimeRequest?.cancel()
        lastTimeRequest = LocationNetworkUtil.sendPostSecret("http://api.example/weilaixing/notice/lastMessage",
            mapOf("user_id" to userId.toString()), {
                iLog(this,it,"获得最后消息时间")
                try {
                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    val code = json.getInt("code")
                    val dataString = json.getString("data")
                    if (code == 200) {
                        val bean = gson.fromJson(dataString, MessageBean::class.java)
                        successAction(bean)
                    } else {
                        failAction(msg)
                    }
                } catch (e: java.lang.Exception) {
                    failAction("解析失败")
                    e.printStackTrace()
                }
            }, {
                failAction("服务器错误")
            })
    }

    override fun onCleared() {
        super.onCleared()
        mapRequest.values.forEach {
            it.cancel()
        }
        getMessageList?.cancel()
        agree?.cancel()
        reject?.cancel()
        lastTimeRequest?.cancel()
        newMessage?.cancel()
    }


}
