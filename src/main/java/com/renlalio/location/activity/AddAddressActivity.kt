/*
 * Lets the user add or edit a location entry for one friend, made of an address with coordinates,
 * a distance and a remark. Callers build the launch intent with one of the two getIntent methods,
 * which store the beans as JSON extras. The lazy properties parse those extras back, and the
 * presence of a RailAddressBean decides between add and edit mode. The coordinates and distance
 * come either from that bean or from the result of ChoiceAddressActivity. The save click checks
 * every required value, sends the add or modify request through RailAddressViewModel, and on
 * success returns RESULT_OK and finishes.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.bean.RailAddressBean
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.RailAddressViewModel

class AddAddressActivity : AppCompatActivity(R.layout.activity_add_address_new) {

    /**
     * Parsed from the JSON that getIntent writes. It is null when the extra is missing or Gson
     * throws, and then the save click stops with a toast before any request.
     */
    private val userBean by lazy {
        intent?.getStringExtra(USER_INFO_KEY)?.run {
            try {
                Gson().fromJson(this, UserBean::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Null means add mode. When it is non-null, onCreate prefills the form and the save click
     * calls requestModifyRail with this bean's id.
     */
    private val railAddressBean by lazy {
        intent?.getStringExtra(RAIL_ADDRESS_KEY)?.run {
            try {
                Gson().fromJson(this, RailAddressBean::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    private val railAddressViewModel by lazy {
        ViewModelProvider(this)[RailAddressViewModel::class.java]
    }

    /**
     * These are filled from the bean in edit mode or from the ChoiceAddressActivity result. The
     * save click refuses to proceed while longitude or latitude is still null.
     */
    private var address: String? = null
    private var latitude: String? = null
    private var longitude: String? = null

    // Rounded down to whole hundreds, never below 100
    private var distance = 100
        set(value) {
            // Integer division truncates, so 250 becomes 200, while 50 becomes 0 and is then
            // raised to 100.
            field = value / 100 * 100
            if (field <= 0) field = 100
        }

    /**
     * Filled by the observer in onCreate each time the user list changes.
     */
    private var friendsPhoneNumber: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        HomeViewModel.userDataModel.observe(this) { userBeans: List<UserBean> ->
            val currentUserBeans = userBeans.toMutableList().apply {
                // remove drops only the first element equal to myselfUserBean, using UserBean
                // equality rather than user_id.
                remove(HomeViewModel.myselfUserBean)
            }

            friendsPhoneNumber = currentUserBeans.map {
                it.user_mobile
            }
        }

        initListener()

        // Prefilling coordinates and distance lets an edit be saved without picking a new
        // location or changing the rail's radius.
        if (railAddressBean != null) {

            findViewById<TextView>(R.id.addAddressText).text = "修改"

            findViewById<EditText>(R.id.remarkContent).setText(railAddressBean?.remark)
            findViewById<TextView>(R.id.addressContent).text = railAddressBean?.place_str

            this.longitude = railAddressBean?.longitude
            this.latitude = railAddressBean?.latitude
            this.address = railAddressBean?.place_str
            // This assignment goes through the distance setter, so a stored 250 is kept and sent
            // as 200.
            this.distance = railAddressBean!!.distance
        }
    }

    private fun initListener() {
        findViewById<FrameLayout>(R.id.choseAddress).setOnClickListener {
            // The picked location comes back in onActivityResult under CHOICE_ADDRESS_CODE.
            startActivityForResult(Intent(this, ChoiceAddressActivity::class.java), CHOICE_ADDRESS_CODE)
        }
        findViewById<LinearLayout>(R.id.addAddress).setOnClickListener {
            // The checks run in order, and the first missing value shows its toast and returns
            // from the listener without sending anything.
            val user_id = UserInfo2.getUserInfo()?.user_id ?: run {
                toast("用户未登录")
                return@setOnClickListener
            }
            val user_mobile = UserInfo2.getUserInfo()?.user_mobile ?: run {
                toast("用户未登录")
                return@setOnClickListener
            }
            val friendId = userBean?.user_id ?: run {
                toast("未获得好友id")
                return@setOnClickListener
            }

            val friendNumber = userBean?.user_mobile ?: run {
                toast("未获得好友id")
                return@setOnClickListener
            }

            val remark = findViewById<EditText>(R.id.remarkContent).text.toString()
            // The address text is read from the view, so in edit mode it stays the bean's
            // place_str until a new location is picked.
            val addressTxt = findViewById<TextView>(R.id.addressContent).text.toString()

            val longitude = this.longitude ?: run {
                toast("请选择地址")
                return@setOnClickListener
            }
            val latitude = this.latitude ?: run {
                toast("请选择地址")
                return@setOnClickListener
            }

            if (railAddressBean == null) {
                railAddressViewModel.requestAddRail(user_id, friendId, user_mobile, friendNumber, distance, remark, longitude, latitude, addressTxt, {
                    toast("添加成功")
                    this@AddAddressActivity.setResult(Activity.RESULT_OK)
                    this@AddAddressActivity.finish()
                }, {
                    toast(it)
                })
            } else {
                // Unlike the add request, the modify request takes the existing id and does not
                // pass the mobile numbers.
                railAddressViewModel.requestModifyRail(railAddressBean!!.id, user_id, friendId, distance, remark, longitude, latitude, addressTxt, {
                    toast("修改成功")
                    this@AddAddressActivity.setResult(Activity.RESULT_OK)
                    this@AddAddressActivity.finish()
                }, {
                    toast(it)
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or any other request code leaves the previous selection untouched.
        if (requestCode == CHOICE_ADDRESS_CODE && resultCode == Activity.RESULT_OK) {
            address = ChoiceAddressActivity.getAddress(data)
            longitude = ChoiceAddressActivity.getLongitude(data)
            latitude = ChoiceAddressActivity.getLatitude(data)
            // The distance setter rounds this value like any other assignment.
            distance = ChoiceAddressActivity.getDistance(data)

            findViewById<TextView>(R.id.addressContent).text = address
        }
    }

    companion object {

        private const val USER_INFO_KEY = "user_info_k"
        private const val RAIL_ADDRESS_KEY = "rail_address_k"

        private const val CHOICE_ADDRESS_CODE = 901

        /**
         * Builds the intent for add mode, with only the friend bean as an extra.
         */
        fun getIntent(context: Context, userBean: UserBean): Intent {
            return Intent(context, AddAddressActivity::class.java).apply {
                putExtra(USER_INFO_KEY, Gson().toJson(userBean))
            }
        }

        /**
         * Builds the intent for edit mode, where the extra RailAddressBean prefills the form and
         * selects requestModifyRail.
         */
        fun getIntent(context: Context, userBean: UserBean, railAddressBean: RailAddressBean): Intent {
            return Intent(context, AddAddressActivity::class.java).apply {
                putExtra(USER_INFO_KEY, Gson().toJson(userBean))
                putExtra(RAIL_ADDRESS_KEY, Gson().toJson(railAddressBean))
            }
        }
    }
}
