/*
 * Fetches a friend's location track for a time range and delivers the parsed points through
 * callbacks. requestFriendTrack cancels any earlier request, sends the formatted range through
 * LocationNetworkUtil and parses the reply with org.json and Gson; onCleared cancels the last
 * request.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.PathBean
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class FriendTrackViewModel : ViewModel() {

    private var seeTrack : StringRequest? = null

    private val gson = Gson()

    /**
     * user_id
     * 用户id
     * fred_id
     * 好友id
     * start_time
     * 开始时间
     * end_time
     * 结束时间
     */

    fun requestFriendTrack(
        userId: Int,
        fred_id: Int,
        start_time: Long,
        end_time: Long,
        successAction: (List<PathBean>) -> Unit,
        failAction : (String) -> Unit
    ) {
        // Cancelling first keeps at most one track request in flight, so an older reply cannot
        // overtake a newer query.
        seeTrack?.cancel()

        // Epoch milliseconds are formatted in the device's default time zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        val map = mapOf<String,String>(
            "user_id" to userId.toString(),
            "fred_id" to fred_id.toString(),
            "start_time" to format.format(start_time),
            "end_time" to format.format(end_time)
        )

        seeTrack = LocationNetworkUtil.sendPostSecret(
            "http://api.example/location/first/checkTrack",
            map,
            {
                iLog(it, "查看好友轨迹")
                try {
                    val json = JSONObject(it)
                    // msg is read before the code check, so a reply without msg goes to the catch
                    // even when code is 200.
                    val msg = json.getString("msg")
                    if (json.getInt("code") == 200) {

                        val jsonArray = json.getJSONArray("data")
                        val list = ArrayList<PathBean>()
                        for (i in 0 until jsonArray.length()){
                            val pathBean : PathBean = gson.fromJson(jsonArray.getString(i),PathBean::class.java)

                            // A point is dropped when either coordinate is exactly this string;
                            // other spellings such as 0.0 pass, and an empty list still reaches
                            // successAction.
                            if(pathBean.latitude != "0.0000000" && pathBean.longitude != "0.0000000"){
                                list.add(pathBean)
                            }
                        }

                        successAction(list)
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    // Any parse failure, including one bad element, discards the whole list and
                    // reports a generic error.
                    failAction("服务异常")
                    e.printStackTrace()
                }
            },
            {
                failAction("服务异常")
                eLog(it, "查看好友轨迹")
            }
        )
    }

    override fun onCleared() {
        super.onCleared()
        seeTrack?.cancel()
    }
}
