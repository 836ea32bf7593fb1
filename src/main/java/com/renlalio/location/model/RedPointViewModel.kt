/*
 * Fetches, for the logged-in user, the server's latest red-packet time and latest picture time,
 * and keeps a last-seen time per history type in shared preferences. Each request method posts the
 * user id, checks the response's code, parses the date string in data into epoch milliseconds and
 * passes it to the success callback; every other outcome calls the failure callback with a fixed
 * message. A new call cancels that kind's pending request, and onCleared cancels both.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.activity.PositionHistoryListActivity
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class RedPointViewModel : ViewModel() {


    companion object {


        /**
         * Key prefix; the type's code is appended so each history type keeps its own stored time.
         */
        private const val LAST_TIME = "last_time_red_"

        fun getLastUpdateTime(type: PositionHistoryListActivity.HistoryType): Long {
            return SPUtil.getInstance().getLong("$LAST_TIME${type.code}")
        }

        /**
         * Writes under the same key that getLastUpdateTime reads.
         */
        fun putLastUpdateTime(type: PositionHistoryListActivity.HistoryType, time: Long) {
            SPUtil.getInstance().putLong("$LAST_TIME${type.code}", time)
        }


    }

    /**
     * Kept so a repeated call or onCleared can cancel the pending request.
     */
    private var redPacketRequest: StringRequest? = null
    private var pictureRequest: StringRequest? = null


    /**
     * 红包红点查询
     */
    fun requestRedPacket(successAction: (time: Long) -> Unit, failAction: (msg: String) -> Unit) {

        val info = UserInfo2.userInfo
        // With no logged-in user nothing is sent and neither callback runs.
        if (info != null) {
            val userId = info.user_id
            // Cancelling the earlier request keeps two responses from reaching the callbacks, so
            // only the newest call reports.
            redPacketRequest?.cancel()
            redPacketRequest = LocationNetworkUtil.sendPostSecret("http://api.example/location/redbagpicture/redbagTime",
                mapOf(
                    "user_id" to userId.toString()
                ), { response ->

                    iLog(this, response, "红包红点")
                    try {
                        val jsonObject = JSONObject(response)

                        val code = jsonObject.getInt("code")

                        // Any code other than 200 is reported as a failure.
                        if (code == 200) {
                            //成功

                            val timeString = jsonObject.getString("data")

                            // getString throws instead of returning null when data is missing, so
                            // that case ends in the catch block below.
                            if (timeString == null) {
                                failAction("红包红点时间获取失败")
                            } else {
                                // The formatter uses the device's default time zone; a string not
                                // matching the pattern throws ParseException, which the catch
                                // block handles.
                                val timeDate =
                                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(
                                        timeString
                                    )
                                if (timeDate == null) {
                                    failAction("红包红点时间获取失败")
                                } else {
                                    // Date.time is milliseconds since the epoch.
                                    successAction(timeDate.time)
                                }
                            }
                        } else {
                            failAction("红包红点时间获取失败")
                        }
                    } catch (e: Exception) {
                        // Covers malformed JSON, a missing code or data field and an unparsable
                        // date alike.
                        failAction("红包红点时间获取失败")
                        e.printStackTrace()
                    }

                }, { error ->
                    failAction("红包红点时间获取失败")
                    // Network or server errors from the request end here.
                    eLog(this, error, "红包红点")
                }

            )
        }

    }

    /**
     * 照片红点查询
     */
    fun requestPicture(successAction: (time: Long) -> Unit, failAction: (msg: String) -> Unit) {
        // Same flow as requestRedPacket, against the picture endpoint and with its own request
        // field, so the two requests never cancel each other.
        val info = UserInfo2.userInfo
        if (info != null) {
            val userId = info.user_id

            pictureRequest?.cancel()
            pictureRequest = LocationNetworkUtil.sendPostSecret("http://api.example/location/redbagpicture/pictureTime",
                mapOf(
                    "user_id" to userId.toString()
                ), { response ->
                    iLog(this, response, "照片红点")
                    try {
                        val jsonObject = JSONObject(response)

                        val code = jsonObject.getInt("code")

                        if (code == 200) {
                            //成功

                            val timeString = jsonObject.getString("data")

                            // A missing data field throws in getString and reaches the catch
                            // block.
                            if (timeString == null) {
                                failAction("照片红点时间获取失败")
                            } else {
                                val timeDate =
                                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(
                                        timeString
                                    )
                                if (timeDate == null) {
                                    failAction("照片红点时间获取失败")
                                } else {
                                    // The parsed time is passed on as epoch milliseconds.
                                    successAction(timeDate.time)
                                }
                            }
                        } else {
                            failAction("照片红点时间获取失败")
                        }
                    } catch (e: Exception) {
                        failAction("照片红点时间获取失败")
                        e.printStackTrace()
                    }

                }, { error ->
                    failAction("照片红点时间获取失败")
                    eLog(this, error, "照片红点")
                }

            )

        }
    }


    override fun onCleared() {
        super.onCleared()
        // Cancelling both pending requests keeps their callbacks from running after this view
        // model is cleared.
        redPacketRequest?.cancel()
        pictureRequest?.cancel()
    }


}
