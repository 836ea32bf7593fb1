/*
 * Runs four fence operations (list, add, modify and delete) as POST calls through
 * LocationNetworkUtil.sendPostSecret, and reports each result through success and fail callbacks
 * that the caller supplies. Each operation keeps its latest StringRequest in its own field.
 * Starting the same operation again cancels the earlier request, and onCleared cancels all four.
 * Every response is parsed as JSON with "msg" and "code" fields, and code 200 counts as success.
 * Any other code passes the server's msg to failAction, while parse errors and network errors pass
 * a fixed message instead.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.RailAddressBean
import org.json.JSONObject

class RailAddressViewModel :ViewModel() {

    /**
     * Holds the most recent list request so that the next call or onCleared can cancel it; it
     * stays null until the first call.
     */
    private var railListRequest:StringRequest? = null

    fun requestRailList(mySelfId: Int, friendId: Int, successAction: (railList: List<RailAddressBean>)->Unit,
                        failAction: (msg: String)->Unit) {
        // With Volley, cancelling a request stops its listeners from being delivered, so only the
        // newest list request reports back.
        railListRequest?.cancel()
        railListRequest = LocationNetworkUtil.sendPostSecret("https://position.example/location/first/scopeList",
            mapOf(Pair("fred_user_id", friendId.toString()),
            Pair("self_user_id", mySelfId.toString())),
            { str ->
                iLog(this, str, "围栏列表")
                try {
                    val resJSon = JSONObject(str)
                    // msg is read before code is checked, so a reply that lacks "msg" throws here
                    // even when code is 200, and the caller then gets the fixed failure text.
                    val msg = resJSon.getString("msg")
                    val code = resJSon.getInt("code")
                    if (code == 200) {
                        val railList = mutableListOf<RailAddressBean>()
                        // If "data" is missing or not an array, this throws and the outer catch
                        // handles it. An empty array still reaches successAction, with an empty
                        // list.
                        val railJSonArray = resJSon.getJSONArray("data")
                        val gson = Gson()
                        for (j in 0 until railJSonArray.length()) {
                            // Each entry is parsed on its own, and a bad entry is dropped without
                            // any report. For example, with five entries where one is malformed,
                            // successAction receives four beans.
                            try {
                                val railBean = gson.fromJson(
                                    railJSonArray.getJSONObject(j).toString(),
                                    RailAddressBean::class.java
                                )
                                railList.add(railBean)
                            } catch (e: Exception) {
                            }
                        }
                        successAction(railList)
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    // Parse errors give the caller this fixed text, and the stack trace goes only
                    // to the console.
                    failAction("获得围栏列表失败")
                    e.printStackTrace()
                }
            },
            {msg ->
                failAction("围栏列表")
                // The network error text is only logged here. failAction receives just the fixed
                // label above, not the cause.
                eLog(this, msg, "围栏列表")
            })
    }

    /**
     * Tracked separately from the other requests, so an add does not cancel a list, modify or
     * delete call that is still pending.
     */
    private var addRailRequest:StringRequest? = null

    /**
     * distance is sent as its decimal string. The constant application value is added to every add
     * request, and the modify call does not send it.
     */
    fun requestAddRail(mySelfId: Int, friendId: Int, self_phone: String, fred_phone: String,
                       distance: Int, remark: String, longitude: String, latitude: String,
                       place_str: String, successAction: ()->Unit, failAction: (msg: String)->Unit) {
        addRailRequest?.cancel()
        addRailRequest = LocationNetworkUtil.sendPostSecret("https://position.example/location/first/plusScope",
            mapOf(Pair("self_user_id", mySelfId.toString()),
                Pair("fred_user_id", friendId.toString()),
                Pair("self_phone", self_phone),
                Pair("fred_phone", fred_phone),
                Pair("remark", remark),
                Pair("longitude", longitude),
                Pair("latitude", latitude),
                Pair("place_str", place_str),
                Pair("distance", distance.toString()),
                Pair("application", "21")),
            { str ->
                iLog(this, str, "增加围栏")
                try {
                    val resJSon = JSONObject(str)
                    val msg = resJSon.getString("msg")
                    val code = resJSon.getInt("code")
                    if (code == 200) {
                        // Success carries no payload, so a caller that needs the new fence must
                        // call requestRailList again.
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("增加围栏失败")
                    e.printStackTrace()
                }
            },
            {msg ->
                failAction("增加围栏失败")
                eLog(this, msg, "增加围栏")
            })
    }

    private var modifyRailRequest:StringRequest? = null

    /**
     * Identifies the fence by id. Unlike the add call, it sends no phone numbers and no
     * application value.
     */
    fun requestModifyRail(id: Int, mySelfId: Int, friendId: Int, distance: Int, remark: String,
                          longitude: String, latitude: String, place_str: String,
                          successAction: ()->Unit, failAction: (msg: String)->Unit) {
        modifyRailRequest?.cancel()
        modifyRailRequest = LocationNetworkUtil.sendPostSecret("https://position.example/location/first/updateScope",
            mapOf(Pair("id", id.toString()),
                Pair("self_user_id", mySelfId.toString()),
                Pair("fred_user_id", friendId.toString()),
                Pair("remark", remark),
                Pair("longitude", longitude),
                Pair("latitude", latitude),
                Pair("place_str", place_str),
                Pair("distance", distance.toString())),
            { str ->
                iLog(this, str, "修改围栏")
                try {
                    val resJSon = JSONObject(str)
                    val msg = resJSon.getString("msg")
                    val code = resJSon.getInt("code")
                    if (code == 200) {
                        // As with add, the server's reply body is not passed back on success.
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("修改失败")
                    e.printStackTrace()
                }
            },
            {msg ->
                failAction("修改失败")
                eLog(this, msg, "修改围栏")
            })
    }

    private var deleteRailRequest:StringRequest? = null

    /**
     * Sends the fence id together with both user ids, and sends no location fields.
     */
    fun requestDeleteRail(id: Int, mySelfId: Int, friendId: Int, successAction: ()->Unit, failAction: (msg: String)->Unit) {
        deleteRailRequest?.cancel()
        deleteRailRequest = LocationNetworkUtil.sendPostSecret("https://position.example/location/first/deleteScope",
            mapOf(Pair("id", id.toString()),
                Pair("fred_user_id",  friendId.toString()),
                Pair("self_user_id",  mySelfId.toString())),
            { str ->
                iLog(this, str, "删除围栏")
                try {
                    val resJSon = JSONObject(str)
                    val msg = resJSon.getString("msg")
                    val code = resJSon.getInt("code")
                    if (code == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("删除失败")
                    e.printStackTrace()
                }
            },
            {msg ->
                failAction("删除失败")
                eLog(this, msg, "删除围栏")
            })
    }

    /**
     * Cancels any request still pending, so no success or fail callback runs after the ViewModel
     * has been cleared. A field that is still null is skipped by the safe call.
     */
    override fun onCleared() {
        super.onCleared()
        railListRequest?.cancel()
        addRailRequest?.cancel()
        modifyRailRequest?.cancel()
        deleteRailRequest?.cancel()
    }
}
