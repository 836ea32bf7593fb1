/*
 * Wraps four POST endpoints for emergency contacts: fetching the list, adding and deleting a
 * contact by phone number, and sending a help message. Each call goes through
 * LocationNetworkUtil.sendPostSecret, and the StringRequest it returns is kept in a field of its
 * own. A repeat call of the same kind cancels the earlier one, and onCleared cancels all four.
 * Every response is parsed as JSON: code 200 runs successAction, any other code passes the
 * server's msg to failAction, and parse or network errors pass a fixed message instead.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.UrgentBean
import org.json.JSONObject

class UrgentViewModel : ViewModel() {
    /**
     * Each field holds only the latest request of its kind, so that the next call and onCleared
     * can cancel it; it stays null until that kind is first sent.
     */
    private var getUrgentList : StringRequest? = null
    private var addUrgentList : StringRequest? = null
    private var deletedUrgentList : StringRequest? = null
    private var sendHelp : StringRequest? = null
    /**
     * One Gson instance is shared by every list parse.
     */
    private val gson = Gson()

    /**
     * Posts user_id and hands the decoded contact list to successAction.
     */
    fun requestGetUrgentList(userId : Int, successAction : (List<UrgentBean>) -> Unit, failAction : (String) -> Unit) {
        getUrgentList?.cancel()
        getUrgentList = LocationNetworkUtil.sendPostSecret(
            "https://position.example/location/urgency/fastLinkmanList",
            mapOf("user_id" to userId.toString()),
            {
                iLog(this, it, "紧急联系人列表")
                try {
                    val jsonObject = JSONObject(it)
                    // msg is read before code is checked, so a response without msg throws into
                    // the catch even when code is 200.
                    val msg = jsonObject.getString("msg")
                    if (jsonObject.getInt("code") == 200) {
                        val urgentList = arrayListOf<UrgentBean>()
                        val jsonArray = jsonObject.getJSONArray("data")
                        // Each element of data is read as text and decoded into an UrgentBean; an
                        // empty array still reaches successAction with an empty list.
                        for (i in 0 until jsonArray.length()) {
                            urgentList.add(gson.fromJson(jsonArray.getString(i), UrgentBean::class.java))
                        }
                        successAction(urgentList)
                    }
                    else {
                        failAction(msg)
                    }
                }catch (e : Exception) {
                    failAction("获得紧急联系人列表失败")
                    e.printStackTrace()
                }
            },
            {
                // The Volley error listener reports the same message as the parse failure, so
                // callers cannot tell the two cases apart.
                failAction("获得紧急联系人列表失败")
                eLog(this, it, "紧急联系人列表")
            }
        )
    }

    /**
     * Sends the phone number under the key fred_phone together with user_id, and passes no data on
     * success.
     */
    fun requestAddUrgent(userId : Int, phoneNumber : String, successAction: () -> Unit, failAction : (String) -> Unit) {
        addUrgentList?.cancel()
        addUrgentList = LocationNetworkUtil.sendPostSecret(
            "https://position.example/location/urgency/addFastLinkman",
            mapOf("user_id" to userId.toString(), "fred_phone" to phoneNumber),
            {
                iLog(this, it, "增加紧急联系人")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    if (jsonObject.getInt("code") == 200) {
                        successAction()
                    }
                    else {
                        failAction(msg)
                    }
                }catch (e : Exception) {
                    failAction("增加紧急联系人失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("增加紧急联系人失败")
                eLog(this, it, "增加紧急联系人")
            }
        )
    }

    /**
     * Identifies the contact to remove by user_id and phone number, using the same keys as
     * requestAddUrgent.
     */
    fun requestDeleteUrgent(userId: Int, phoneNumber: String, successAction: () -> Unit, failAction: (String) -> Unit) {
        deletedUrgentList?.cancel()
        deletedUrgentList = LocationNetworkUtil.sendPostSecret(
            "https://position.example/location/urgency/deleFastLinkman",
            mapOf("user_id" to userId.toString(), "fred_phone" to phoneNumber),
            {
                iLog(this, it, "删除紧急联系人")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    if (jsonObject.getInt("code") == 200) {
                        successAction()
                    }
                    else {
                        failAction(msg)
                    }
                }catch (e : Exception) {
                    failAction("删除紧急联系人失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("删除紧急联系人失败")
                eLog(this, it, "删除紧急联系人")
            }
        )
    }

    /**
     * Sends user_id together with a fixed user_type value; only the code and msg of the response
     * are used.
     */
    fun requestSendHelp(userId: Int, successAction: () -> Unit, failAction: (String) -> Unit) {
        sendHelp?.cancel()
        sendHelp = LocationNetworkUtil.sendPostSecret(
            "https://position.example/location/urgency/sendHelpMessage",
            mapOf("user_id" to userId.toString(), "user_type" to "21"),
            {
                iLog(this, it, "发送求助")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    if (jsonObject.getInt("code") == 200) {
                        successAction()
                    }
                    else {
                        failAction(msg)
                    }
                }catch (e : Exception) {
                    failAction("发送求助失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("发送求助失败")
                eLog(this, it, "发送求助")
            }
        )
    }

    /**
     * Cancels any request still pending when the ViewModel is cleared, so callbacks tied to a
     * finished screen are not run.
     */
    override fun onCleared() {
        super.onCleared()
        getUrgentList?.cancel()
        addUrgentList?.cancel()
        deletedUrgentList?.cancel()
        sendHelp?.cancel()
    }
}
