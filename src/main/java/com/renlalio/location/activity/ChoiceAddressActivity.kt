/*
 * Lets the user pick an address on a map: text typed in the search box is sent to SearchPoiApi,
 * limited to the city in cityName, and the results fill a tip list. Tapping a tip sets
 * choiceResultLiveData, which moves the camera, replaces the single marker and updates the city.
 * Submit packs that choice and the seek bar radius into the result Intent, which callers read back
 * through the companion getters. cityName is kept in step with cityNameEt in both directions and
 * is filled once from LocationUpdateService. The activity forwards its lifecycle callbacks to the
 * map view.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.wz.location.map.extend.kAnimateCamera
import com.wz.location.map.model.LatLng
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.wzpoi.SearchPoiApi
import com.renlalio.location.wzpoi.SearchPoiResult

import kotlinx.android.synthetic.main.activity_choice_address.*
import kotlinx.coroutines.launch

class ChoiceAddressActivity : AppCompatActivity(R.layout.activity_choice_address) {

    /**
     * These keys are shared by the submit handler, which writes the result Intent, and the getters
     * below, which read it.
     */
    companion object {
        private val LONGITUDE_KEY = "longitude_k"
        private val LATITUDE_KEY = "latitude_k"
        private val ADDRESS_KEY = "address_k"
        private val DISTANCE_KEY = "distance_k"

        fun getAddress(intent: Intent?): String? {
            return intent?.getStringExtra(ADDRESS_KEY)
        }

        /**
         * Longitude and latitude come back as the raw strings split from geoPoint, not as numbers.
         */
        fun getLongitude(intent: Intent?): String? {
            return intent?.getStringExtra(LONGITUDE_KEY)
        }

        fun getLatitude(intent: Intent?): String? {
            return intent?.getStringExtra(LATITUDE_KEY)
        }

        /**
         * Gives 100 when the intent is null or has no distance extra.
         */
        fun getDistance(intent: Intent?): Int {
            return intent?.getIntExtra(DISTANCE_KEY,100) ?: 100
        }
    }

    /**
     * Scopes every search; it stays null until a location update or a non-empty edit of cityNameEt
     * sets it.
     */
    val cityName = MutableLiveData<String>()

    /**
     * Search radius in metres, taken from the seek bar; progress 0 to 100 maps to 100 to 1000.
     */
    private var resultRange = 100

    val tipListLiveData = MutableLiveData<List<SearchPoiResult>>()
    val choiceResultLiveData = MutableLiveData<SearchPoiResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wzMap.onCreate(savedInstanceState)
        initListener()

        inputTipRecyclerView.layoutManager = LinearLayoutManager(this)
        val tipTextAdapter = TipTextAdapter()
        inputTipRecyclerView.adapter = tipTextAdapter

        // The tip click action and both observers are set only once the map is ready, so until
        // then a tip click invokes nothing. LiveData hands the latest tip list to its observer
        // when it registers, so results that arrive earlier still show.
        wzMap.setMapReadyListener {
            tipTextAdapter.itemClickAction = {
                inputTipRecyclerView.setVisibility(View.GONE)
                hintKeyword()
                choiceResultLiveData.value = it
                addressInfo.setVisibility(View.VISIBLE)
            }

            LocationUpdateService.observe(this) {
                // Only the first fix seeds the city and moves the camera; later updates leave a
                // city the user typed or chose untouched.
                if (cityName.value.isNullOrEmpty()) {
                    cityName.value = it.city
                    wzMap.kAnimateCamera(it.longitude, it.latitude)
                }
            }

            tipListLiveData.observe(this) {
                if (it.isNullOrEmpty()) {
                    inputTipRecyclerView.setVisibility(View.GONE)
                } else {
                    inputTipRecyclerView.setVisibility(View.VISIBLE)
                    tipTextAdapter.setData(it)
                }
            }
        }

        cityNameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Together with the check in the cityName observer, this stops a loop: setText
                // fires this watcher again, but the values then match. Clearing the field leaves
                // cityName as it was.
                if (!s.isNullOrEmpty() && cityName.value.toString() != s.toString()) {
                    cityName.value = s.toString()
                }
            }
        })

        cityName.observe(this) {
            // Updates the field only when the value differs, so the cursor is not reset while the
            // user types.
            if (it != cityNameEt.text.toString()) {
                cityNameEt.setText(it)
            }
        }
    }

    /**
     * Runs in lifecycleScope, so a pending request is cancelled when the activity is destroyed.
     */
    private fun search(keyWord: String) {
        lifecycleScope.launch {
            val city = cityName.value
            if (city == null) {
                toast("请先输入城市名")
                return@launch
            }

            val result = SearchPoiApi.search(keyWord, city)
            // A reply for text the user has since changed is dropped.
            if (keyWord != searchEditText.text.toString()) return@launch
            result.onFailure {
                toast(it.message ?: it.stackTraceToString().take(50))
                eLog(it.stackTraceToString())
            }

            // After a failure the previous tips stay as they are. An empty successful list hides
            // the tip list through the observer.
            if (result.isSuccess) {
                val list = result.getOrNull() ?: listOf()
                tipListLiveData.value = list
            }
        }
    }

    private fun initListener() {
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every edit triggers a search, each in its own coroutine; responses can arrive out of
            // order, and search keeps only the one for the current text.
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    inputTipRecyclerView.setVisibility(View.GONE)
                } else {
                    search(s.toString())
                }
            }
        })

        // Only the Enter key-up is consumed. It hides the keyboard and searches the current text
        // again; other keys and the key-down return false.
        searchEditText.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                // 处理回车事件
                hintKeyword()
                searchEditText.text?.let {
                    search(it.toString())
                }
                true
            } else {
                false
            }
        }

        myLocation.setOnClickListener {
            gotoMyLocation()
        }

        // Each tap toggles the marker's info window. Returning true consumes the click.
        wzMap.setOnMarkerClickListener {
            if (it != null && it.isInfoWindowShown) {
                it.hideInfoWindow()
            } else {
                it?.showInfoWindow()
            }
            return@setOnMarkerClickListener true
        }

        // The first value is rounded down to a multiple of 100: progress 37 gives 100 + 333 = 433,
        // which becomes 400.
        resultRange = (100 + 900f * (seekBar.progress / 100f)).toInt() / 100 * 100
        range.text = "${resultRange}m"

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 37 gives 100 + 900 × 0.37 = 433.
                resultRange = (100 + 900f * (progress / 100f)).toInt()
                range.text = "${resultRange}m"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        // Holds at most one marker. The old one is removed from the map before the new selection
        // is added.
        val markers = mutableListOf<Marker>()
        choiceResultLiveData.observe(this) {
            // The city is taken from the second entry of address.content; a result with fewer than
            // two entries, or no name there, is not shown on the map.
            if (it == null || it.address?.content?.getOrNull(1)?.name == null) {
                return@observe
            }
            // The check above guarantees that the second entry and its name exist.
            cityName.value = it.address?.content?.getOrNull(1)!!.name
            // The first part of geoPoint is the longitude and the second the latitude, as the
            // camera call and the swapped LatLng arguments show. Without a geoPoint the city has
            // already changed, but the map does not move.
            val geoPoint = (it.geoPoint?.split(",") ?: return@observe).map { it.toDouble() }
            wzMap.kAnimateCamera(geoPoint[0], geoPoint[1])

            for (marker in markers) {
                marker.remove()
            }
            markers.clear()

            markers.add(
                wzMap.addMarker(MarkerOptions()
                    .title("已选择") //设置标题
                    .position(LatLng(geoPoint[1], geoPoint[0])) //设置位置
                    .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_current_location)) //设置Icon
                ) //添加一个Marker
            )
        }

        // Returns "name(addressName)", both coordinates as strings and resultRange, then closes
        // the activity.
        submit.setOnClickListener {
            val address = choiceResultLiveData.value
            if (address == null) {
                toast("请先选择地址")
                return@setOnClickListener
            }

            val name = address.name
            val addressName = address.address?.name
            // A choice without a geoPoint makes the click do nothing.
            val geoPoint = (address.geoPoint?.split(",") ?: return@setOnClickListener)

            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(ADDRESS_KEY, "${name}(${addressName})")
                putExtra(LONGITUDE_KEY, geoPoint[0])
                putExtra(LATITUDE_KEY, geoPoint[1])
                putExtra(DISTANCE_KEY, resultRange)
            })
            finish()
        }
    }

    /**
     * Does nothing until HomeActivity has recorded a location.
     */
    private fun gotoMyLocation() {
        val longitude = HomeActivity.lastLocation?.longitude ?: return
        val latitude = HomeActivity.lastLocation?.latitude ?: return
        wzMap.kAnimateCamera(longitude, latitude)
    }

    /**
     * Hides the soft keyboard for whichever view has focus.
     */
    fun hintKeyword() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * The map view needs each lifecycle event forwarded to it.
     */
    override fun onStart() {
        super.onStart()
        wzMap.onStart()
    }

    override fun onResume() {
        super.onResume()
        wzMap?.onResume()
    }

    override fun onPause() {
        super.onPause()
        wzMap?.onPause()
    }

    override fun onStop() {
        super.onStop()
        wzMap.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        wzMap.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        wzMap?.onDestroy()
    }

    /**
     * Keeps its own copy of the tips. setData replaces the whole list and redraws every row.
     */
    class TipTextAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val listData = mutableListOf<SearchPoiResult>()
        var itemClickAction: ((SearchPoiResult) -> Unit)? = null
        fun setData(list: List<SearchPoiResult>) {
            listData.clear()
            listData.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_tip_inputtext, parent, false)
            )
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val item = listData[position]
            holder.setText(R.id.tipInputText, item.name.toString())
            // The listener captures the item bound at this position, and a click passes that item
            // to itemClickAction.
            holder.itemView.setOnClickListener {
                itemClickAction?.invoke(item)
            }
        }

        override fun getItemCount(): Int {
            return listData.size
        }

    }
}
