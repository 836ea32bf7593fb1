/*
 * Drives the home screen's friend list and friend actions by posting to the location API through
 * LocationNetworkUtil.sendPostSecret. Results go either into the shared userDataModel LiveData or
 * to success and failure callbacks supplied by the caller. Each action keeps its own in-flight
 * StringRequest, so calling the same action again cancels the previous request, and onCleared
 * cancels all of them. The companion holds one process-wide myselfUserBean, built lazily from
 * HomeActivity's last location. That bean is always first in every list published to
 * userDataModel, and updateMyPosition changes the same object in place.
 */
package com.renlalio.location.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.tallano.location.WzLocation
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.bean.UserBean
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class HomeViewModel : ViewModel() {

    /**
     * There is one slot per endpoint, so a repeated call of the same kind cancels the earlier
     * request and only the newest response of each kind is handled.
     */
    private var friendRequest: StringRequest? = null
    private var reRemarks: StringRequest? = null
    private var delete: StringRequest? = null
    private var notSee: StringRequest? = null
    private var addFriend: StringRequest? = null

    private val gson = Gson()

    /**
     * Rebuilds the list as myselfUserBean followed by every non-null entry of the response's data
     * array, then publishes it. If parsing fails partway, the friends parsed so far are kept. A
     * network error publishes only the own entry, so observers always get a non-empty list.
     */
    fun requestFriendData(userId: Int) {

        friendRequest?.cancel()
        friendRequest = LocationNetworkUtil.sendPostSecret("http://api.example/location/first/friendList",
            mapOf("user_id" to userId.toString()), {
                iLog(it, "好友信息")
                val list = mutableListOf<UserBean>()
                list.add(myselfUserBean)
                try {
                    val array = JSONObject(it).getJSONArray("data")
                    for (i in 0 until array.length()) {
                        // JSON null elements turn into the text "null" and are skipped instead of
                        // being passed to Gson; for example, data [u1, null, u2] gives [myself,
                        // u1, u2].
                        if (array.get(i).toString() == "null") continue
                        val user = gson.fromJson(array.getString(i), UserBean::class.java)
                        list.add(user)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The value is set directly rather than posted, which LiveData allows only on the
                // main thread.
                userDataModel.value = list
            }, { error ->
                val list = mutableListOf<UserBean>()
                list.add(myselfUserBean)
                userDataModel.value = list
                eLog(error, "好友信息")
            })
    }

    /**
     * Publishes a list holding only myselfUserBean, discarding any friends currently shown.
     */
    fun resetData() {
        val list = mutableListOf<UserBean>()
        list.add(myselfUserBean)
        userDataModel.value = list
    }

    /**
     * Sends a new remark for one friend. A response with code 200 calls successAction, any other
     * code passes the server's msg to failAction, and a malformed body or a network error passes a
     * fixed message instead.
     */
    fun requestModifyRemarks(
        userId: Int, friendId: Int, newRemarks: String, successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        reRemarks?.cancel()
        reRemarks = LocationNetworkUtil.sendPostSecret("http://api.example/location/first/updateMark",
            mapOf(
                "user_id" to userId.toString(),
                "fred_id" to friendId.toString(),
                "remark" to newRemarks
            ),
            { response ->
                iLog(response, "修改备注")
                try {
                    val obj = JSONObject(response)
                    // msg is read before code is checked, so a body without msg ends in the fixed
                    // failure message even when code is 200.
                    val msg = obj.getString("msg")
                    if (obj.getInt("code") == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: java.lang.Exception) {
                    failAction("修改备注失败")
                    e.printStackTrace()
                }
            }, {
                failAction("修改备注失败")
                eLog(it, "修改备注")
            })
    }

    /**
     * Follows the same code/msg contract as requestModifyRemarks, sending the friend id under
     * dele_id; this method never changes userDataModel.
     */
    fun requestDeleteFriends(
        userId: Int, friendId: Int, successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        delete?.cancel()
        delete = LocationNetworkUtil.sendPostSecret("http://api.example/location/first/deleFriend",
            mapOf(
                "user_id" to userId.toString(),
                "dele_id" to friendId.toString()
            ),
            {
                iLog(it, "删除好友")
                try {
                    val obj = JSONObject(it)
                    val msg = obj.getString("msg")
                    if (obj.getInt("code") == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: java.lang.Exception) {
                    failAction("删除好友失败")
                    e.printStackTrace()
                }
            }, {
                failAction("删除好友失败")
                eLog(it, "删除好友")
            })
    }

    /**
     * Toggles the friend's permission by sending permissionToInt of the negated
     * friendHavePermission result. friend.permission is flipped locally only after a 200 response,
     * so a failed request leaves the bean unchanged.
     */
    fun requestNotSeeFriends(
        userId: Int, friend: UserBean, successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        notSee?.cancel()
        // isSee is captured before sending, so the success handler writes exactly the value that
        // was requested.
        val isSee = friend.friendHavePermission()
        val permit = friend.permissionToInt(!isSee)
        notSee = LocationNetworkUtil.sendPostSecret(
            "http://api.example/location/first/alterPermit",
            mapOf(
                "user_id" to userId.toString(),
                "fred_id" to friend.user_id.toString(),
                "permit" to permit.toString()
            ),
            {
                iLog(it, "不看他")
                try {
                    val obj = JSONObject(it)
                    val msg = obj.getString("msg")
                    if (obj.getInt("code") == 200) {
                        friend.permission = !isSee
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: java.lang.Exception) {
                    failAction("设置\"不看他\"失败")
                    e.printStackTrace()
                }
            }, {
                failAction("设置\"不看他\"失败")
                eLog(it, "不看他")
            })
    }

    /**
     * Sends an invite to the given phone number; a 200 response only calls successAction, and
     * userDataModel is not updated.
     */
    fun requestAddFriends(
        userId: Int, phoneNumber: String, successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        addFriend?.cancel()
        addFriend = LocationNetworkUtil.sendPostSecret(
            "http://api.example/location/notice/sendInvite",
            mapOf(
                "user_id" to userId.toString(),
                "fred_phone" to phoneNumber
            ),
            {
                iLog(it, "添加好友请求")
                try {
                    val obj = JSONObject(it)
                    val msg = obj.getString("msg")
                    if (obj.getInt("code") == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: java.lang.Exception) {
                    failAction("发送好友请求失败")
                    e.printStackTrace()
                }
            }, {
                failAction("发送好友请求失败")
                eLog(it, "添加好友请求")
            })
    }

    /**
     * Cancels any request still in flight so that no callback runs after the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        friendRequest?.cancel()
        reRemarks?.cancel()
        delete?.cancel()
        notSee?.cancel()
        addFriend?.cancel()
    }

    companion object {
        /**
         * Built once per process on first access, and location and time are read only at that
         * moment; later moves reach it only through updateMyPosition. With no location, the
         * coordinates fall back to "0" and a fixed placeholder address.
         */
        val myselfUserBean: UserBean by lazy {
            val location = HomeActivity.lastLocation
            val date =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(HomeActivity.lastLocationTime)
            UserBean().apply {
                // keep the own user id in sync with the logged-in user
                UserInfo2.userInfoLiveData.observeForever {
                    // A null user info sets user_id to 0.
                    user_id = it?.user_id ?: 0
                }
                place_str = location?.address ?: "未知"
                remark = "我自己"
                latitude = location?.latitude?.toString() ?: "0"
                longitude = location?.longitude?.toString() ?: "0"
                create_time = date
            }
        }
        /**
         * Shared by all HomeViewModel instances and starts with only the own entry;
         * requestFriendData and resetData replace its list.
         */
        val userDataModel: MutableLiveData<List<UserBean>> by lazy {
            MutableLiveData<List<UserBean>>(listOf(myselfUserBean))
        }

        /**
         * Changes the shared bean in place without setting userDataModel, so observers see the new
         * coordinates only on their next read or the next published list; create_time keeps its
         * first value.
         */
        fun updateMyPosition(location: WzLocation) {
            myselfUserBean.apply {
                place_str = location.address
                latitude = location.latitude.toString()
                longitude = location.longitude.toString()
            }
        }
    }
}
