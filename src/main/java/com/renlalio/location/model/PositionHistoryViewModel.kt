/*
 * Loads a user's position history as two paged lists, pictures and red packets, from the location
 * API and hands each page to caller-supplied callbacks. Each list keeps its own page counter and
 * its own pending request; a new request for the same list cancels the one still pending.
 * requestAllList chains the two lists into one feed: red packet pages come first, and once a short
 * or empty page shows they have run out, picture pages follow. The reset methods set the counters
 * back to page 1 before asking again, and onCleared cancels whatever is still pending.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.PositionType
import com.renlalio.location.bean.PositionHistoryBean
import org.json.JSONObject

class PositionHistoryViewModel : ViewModel() {
    private val gson= Gson()
    /**
     * Kept so that the next picture request and onCleared can cancel a request that is still
     * pending.
     */
    private var pictureListRequest: StringRequest?=null
    private var redPacketListRequest: StringRequest?=null
    private var pictureFull:Boolean=false
    private var redPacketFull:Boolean=false
    /**
     * Next page to ask for, starting at 1; it advances only after a page has been handed to
     * successAction.
     */
    private var picturePage=1
    private var redPacketPage=1
    /**
     * Sent as the page size, and used by requestAllList to detect the last red packet page: a page
     * shorter than this is the last one.
     */
    private val maxItemValue=20

    /**
     * 重置获得图片列表
     */
    fun resetPictureList(successAction: (List<PositionHistoryBean>) -> Unit, failAction: (String) -> Unit){
        picturePage=1
        requestPictureList(successAction, failAction)
    }

    /**
     * 重置获得红包列表
     */
    fun resetRedPacketList(successAction: (List<PositionHistoryBean>) -> Unit, failAction: (String) -> Unit){
        redPacketPage=1
        requestRedPacketList(successAction, failAction)
    }

    /**
     * 请求获得图片列表，分页功能
     */
    fun requestPictureList(successAction: (List<PositionHistoryBean>) -> Unit, failAction: (String) -> Unit){
        UserInfo2.getUserInfo()?.let { userInfo ->
        val uid=userInfo.user_id
        // Cancelling first means at most one picture request is pending at a time.
        pictureListRequest?.cancel()
        pictureListRequest=LocationNetworkUtil.sendPostSecret("http://api.example/location/redbagpicture/pictureList",
        mapOf<String,Any>("user_id" to "$uid","page" to "$picturePage","size" to "$maxItemValue"),
        {
        iLog(this,it,"获得图片列表")
        try {
            val jsonObject=JSONObject(it)
            val message=jsonObject.getString("msg")
            val code=jsonObject.getInt("code")
            // Any other code passes the server's "msg" to failAction and leaves the page counter
            // unchanged.
            if(code==200){
                val pictureList= mutableListOf<PositionHistoryBean>()
                val dataObject= jsonObject.getJSONObject("data")
                val objList=dataObject.getJSONArray("lists")
                val arrayLength=objList.length()
                for(i in 0 until arrayLength){
                    // Each array element is read back as a JSON string and parsed by Gson into a
                    // bean.
                    pictureList.add(gson.fromJson(objList.getString(i),PositionHistoryBean::class.java))
                }
                for (bean in pictureList){
                    // Every parsed item is marked as a picture entry, whatever the JSON held.
                    bean.positionTypeCode=PositionType.pictrue.code
                }
                successAction(pictureList)
                // The counter moves only after successAction returns; if successAction throws, the
                // catch below reports a failure and the same page is requested next time.
                picturePage++
            }else{
                failAction(message)
            }
        }catch (e:Exception){
        // Malformed JSON, missing keys and exceptions thrown by successAction all end here with
        // the same fixed message.
        failAction("获得图片列表")
        e.printStackTrace()
        }
        },{
        failAction("获得图片列表")
        eLog(this,it,"获得图片列表")
        })
        }?:let {
            // With no logged-in user, no request is sent.
            failAction("未登录")
        }
    }

    /**
     * 请求获得红包列表，分页功能
     */
    fun requestRedPacketList(successAction: (List<PositionHistoryBean>) -> Unit,failAction: (String) -> Unit){
        UserInfo2.getUserInfo()?.let { userInfo ->
        val uid=userInfo.user_id
        // Same single-pending-request rule as for pictures.
        redPacketListRequest?.cancel()
        redPacketListRequest=LocationNetworkUtil.sendPostSecret("http://api.example/location/redbagpicture/redbagList",
        mapOf<String,Any>("user_id" to "$uid","page" to "$redPacketPage","size" to "$maxItemValue"),
        {
        iLog(this,it,"获得红包列表")
        try {
        val jsonObject=JSONObject(it)
        val message=jsonObject.getString("msg")
        val code=jsonObject.getInt("code")
        if(code==200){
        val redPacketList= mutableListOf<PositionHistoryBean>()
        val dataObject=jsonObject.getJSONObject("data")
        val objList=dataObject.getJSONArray("lists")
        val length=objList.length()
        for(i in 0 until length){
        redPacketList.add(gson.fromJson(objList.getString(i),PositionHistoryBean::class.java))
        }
        for(bean in redPacketList){
        bean.positionTypeCode=PositionType.redPacket.code
        }
        successAction(redPacketList)
            // Example: after a reset the first success delivers page 1 and sets this to 2.
            redPacketPage++
        }else{
        failAction(message)
        }
        }catch (e:Exception){
        failAction("获得红包列表")
        e.printStackTrace()
        }
        },{
        failAction("获得红包列表")
        eLog(this,it,"获得红包列表")
        })
        }?:let {
            failAction("未登录")
        }
    }

    /**
     * 重置所有列表
     */
    fun resetAllList(successAction: (List<PositionHistoryBean>) -> Unit,failAction: (String) -> Unit){
        // Both exhaustion flags and both counters go back to their start, so the feed begins again
        // with red packets.
        redPacketFull=false
        pictureFull=false
        picturePage=1
        redPacketPage=1
        requestAllList(successAction, failAction)
    }

    /**
     * 请求所有列表，分页功能只管一页的数量，优先处理红包
     */
    fun requestAllList(successAction: (List<PositionHistoryBean>) -> Unit,failAction: (String) -> Unit){
        // Red packets are fetched until a page shows none are left; after that, calls go straight
        // to pictures.
        if(!redPacketFull){
            requestRedPacketList({rList->
                if(rList.isNullOrEmpty()){
                    // Example: with 40 red packets, pages 1 and 2 are full, page 3 is empty; this
                    // call then sets the flag and returns the first picture page instead.
                    redPacketFull=true
                    requestPictureList(successAction,failAction)
                }else{
                    // Example: with size 20, a page of 7 red packets is the last one; it is sent
                    // together with the first picture page so the screen gets one merged batch.
                    // If that picture page fails, the red packets are still delivered before the
                    // failure, and the next call asks for the first picture page again.
                    if(rList.size<maxItemValue){
                        redPacketFull=true
                        requestPictureList({ pictureList->
                            val completeList=ArrayList<PositionHistoryBean>(rList)
                            completeList.addAll(pictureList)
                            successAction(completeList)
                        },{ successAction(rList); failAction(it) })
                    }else{
                        successAction(rList)
                    }
                }
            },failAction)
        }else{
            // Once red packets are exhausted, each call returns the next picture page.
            requestPictureList(successAction, failAction)
        }
    }

    /**
     * Cancels both list requests when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        pictureListRequest?.cancel()
        redPacketListRequest?.cancel()
    }
}
