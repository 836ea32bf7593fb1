/*
 * Sends two POST requests to a remote service, one for share-link details and one to write off a
 * user account, and passes the parsed results to callbacks from the caller. Each request is kept
 * in a field, so a repeated call cancels the earlier request and onCleared cancels both. Responses
 * are JSON objects with a code and a msg, and the share-link response also has a data object. Only
 * code 200 counts as success.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class MyViewModel : ViewModel() {
    /**
     * Holds the latest share-link request, or null before the first call. It is kept only so it
     * can be cancelled later.
     */
    private var shareLink: StringRequest? = null

    private var writeOff: StringRequest? = null

    fun requestShareLink(
            successAction: (
                    title: String,
                    downUrl: String,
                    content: String
            ) -> Unit,
            failAction: (errorMsg: String) -> Unit
    ) {
        // Cancel any request still in flight before sending a new one
        shareLink?.cancel()
        shareLink =
                LocationNetworkUtil.sendPost(
                        "https://service.example/location/user/getShareUrl",
                        params = mapOf(Pair("user_type", 21)),
                        successAction = { it: String ->
                            iLog(it, "获得链接")
                            try {
                                // A body that is not JSON, or any missing key, throws here or
                                // below. The catch then reports a fixed message instead of the
                                // server's msg.
                                val obj = JSONObject(it)
                                val msg = obj.getString("msg")
                                val code = obj.getInt("code")
                                // Any other code, such as 401, passes the server's msg to
                                // failAction.
                                if (code == 200) {
                                    val data = obj.getJSONObject("data")
                                    val downUrl = data.getString("down_url")
                                    val title = data.getString("title")
                                    val content = data.getString("content")
                                    successAction(title, downUrl, content)
                                } else {
                                    failAction(msg)
                                }
                            } catch (e: Exception) {
                                failAction("获得链接失败")
                                e.printStackTrace()
                            }
                        },
                        failAction = {
                            failAction("获得链接")
                            eLog(it, "获得链接")
                        })
    }

    fun requestWriteOff(
            userId: Int,
            successAction: () -> Unit,
            failAction: (errorMsg: String) -> Unit
    ) {
        writeOff?.cancel()
        // All params here are strings, while the share-link call sends user_type as the Int 21.
        writeOff =
                LocationNetworkUtil.sendPostSecret(
                        "https://service.example/location/user/logout",
                        params = mapOf(Pair("user_id", userId.toString()), Pair("user_type", "21")),
                        success = { it: String ->
                            iLog(it, "注销")
                            try {
                                val obj = JSONObject(it)
                                val msg = obj.getString("msg")
                                val code = obj.getInt("code")
                                if (code == 200) {
                                    // successAction runs before UserInfo2.logOut. If it throws,
                                    // the catch passes the raw response to failAction.
                                    successAction()
                                    UserInfo2.logOut()
                                } else {
                                    failAction(msg)
                                }
                            } catch (e: Exception) {
                                // Here a parse failure passes the whole response body to
                                // failAction as the message.
                                failAction(it)
                                e.printStackTrace()
                            }
                        },
                        error = {
                            failAction(it)
                            eLog(it, "注销")
                        })
    }

    /**
     * Cancelling both requests stops Volley from delivering their callbacks after the ViewModel is
     * discarded.
     */
    override fun onCleared() {
        super.onCleared()
        shareLink?.cancel()
        writeOff?.cancel()
    }
}
