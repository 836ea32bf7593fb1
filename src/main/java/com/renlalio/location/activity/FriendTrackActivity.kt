/*
 * Shows one user's location track on a map for a chosen time window. The friend id comes from the
 * launching intent, the window starts as the last 24 hours, and the first query waits until the
 * map reports ready. upDataTrack asks FriendTrackViewModel for points, drops zero points, then
 * hands them to drawTrack and moveMapFocus. The date and time pickers feed setStartTimeValue and
 * setEndTimeValue, which clamp the shared startTimeValue/endTimeValue fields that the query and
 * the markers read. Each activity lifecycle callback is forwarded to the map view.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.wz.location.map.extend.kAnimateCamera
import com.wz.location.map.model.LatLng
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.PolylineOptions
import com.wz.location.map.view.WZMap
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.widget.ActionBar
import com.renlalio.location.R
import com.renlalio.location.bean.PathBean
import com.renlalio.location.fragment.DatePickerFragment
import com.renlalio.location.fragment.TimePickerFragment
import com.renlalio.location.model.FriendTrackViewModel
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MyViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class FriendTrackActivity : AppCompatActivity(R.layout.activity_friend_track) {

    /**
     * Read lazily because the intent is not available at construction time; a missing extra yields
     * 0.
     */
    private val friendId by lazy {
        intent.getIntExtra(FRIEND_ID_KEY, 0)
    }

    private val friendTrackViewModel by lazy {
        ViewModelProvider(this).get(FriendTrackViewModel::class.java)
    }

    /**
     * 时间选择器
     */
    private val timePickerDialog: TimePickerFragment by lazy {
        TimePickerFragment()
    }

    private val myViewModel by lazy { ViewModelProvider(this).get(MyViewModel::class.java) }

    private val loadingDialog: LoadingDialog by lazy {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.setTitleText("请稍后...")
        loadingDialog
    }

    //时间
    private lateinit var datePickerDialog: DatePickerFragment
    /**
     * Window bounds in epoch milliseconds, shared by the setters, the query and the marker
     * snippets.
     */
    private var startTimeValue = 0L
    private var endTimeValue = 0L
    /**
     * One Calendar is reused by every pick, and only year to minute are overwritten, so seconds
     * and milliseconds stay at the values from its first access.
     */
    internal val cal: Calendar by lazy {
        Calendar.getInstance()
    }
    //查询后没有轨迹就显示的弹窗
    private val notTrackDialog: Dialog by lazy {
        val dialog = createDialog(this, R.layout.dialog_not_track)
        dialog.findViewById<TextView>(R.id.iSee).setOnClickListener { dialog.dismiss() }
        //去看使用教程
        dialog.findViewById<TextView>(R.id.seeTutorials).setOnClickListener {
            startActivity(Intent(this, UseTutorialsActivity::class.java))
        }
        dialog
    }
    /**
     * Markers from the last drawing, kept so the next drawTrack can remove them.
     */
    private val markers = ArrayList<Marker>()

    companion object {
        private const val FRIEND_ID_KEY = "friend_key"
        // Builds the launch intent carrying the id that friendId reads back.
        fun getIntent(context: Context, friendId: Int) =
            Intent(context, FriendTrackActivity::class.java).apply {
                putExtra(FRIEND_ID_KEY, friendId)
            }
    }

    /**
     * Keeps the start at least one hour before the current end. For example, with the end at
     * 12:00, picking 11:30 fails (11:30 + 1h > 12:00), so the start becomes 11:00. No lower bound
     * is applied here; upDataTrack caps the span.
     */
    internal fun setStartTimeValue(startTimeValue: Long) {
        var start = startTimeValue
        if (start + TimeUnit.HOURS.toMillis(1) > this.endTimeValue) {
            longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
            start = this.endTimeValue - TimeUnit.HOURS.toMillis(1)
        }
        this.startTimeValue = start
        findViewById<TextView>(R.id.startTime)?.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(this.startTimeValue)
    }

    /**
     * Only requires end > start and end <= now, and both failures reset to the current time. The
     * one-hour gap is not re-checked, so with a start of 11:00, picking an end of 11:30 is
     * accepted.
     */
    internal fun setEndTimeValue(endTimeValue: Long) {
        var end = endTimeValue
        if (end <= this.startTimeValue) {
            longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
            end = System.currentTimeMillis()
        } else if (end > System.currentTimeMillis()) {
            longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
            end = System.currentTimeMillis()
        }
        this.endTimeValue = end
        findViewById<TextView>(R.id.endTime)?.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(this.endTimeValue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map view gets its create call with the saved state before any other map call.
        findViewById<WZMap>(R.id.wzMap).onCreate(savedInstanceState)
        datePickerDialog = DatePickerFragment()

        //查看的用户是自己时，标题改为自己的轨迹
        if (UserInfo2.getUserInfo()?.user_id == friendId) {
            findViewById<ActionBar>(R.id.myActionBar).setTitle("自己的轨迹")
        }
        initListener()
        // End is set before start because the start check reads endTimeValue; with endTimeValue
        // still 0, the start would be clamped to one hour before the epoch.
        setEndTimeValue(System.currentTimeMillis())
        setStartTimeValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
        //查看用户具体信息
        HomeViewModel.userDataModel.value?.find { it.user_id == friendId }
                ?.run {
                    findViewById<TextView>(R.id.friendPhone).text = this.user_mobile
                    findViewById<TextView>(R.id.lastTime).text = this.create_time
                    findViewById<TextView>(R.id.lastAddress).text = "最后位置:${this.address}"
                }
        // The first query is deferred until the map is ready, so drawing has a map to draw on.
        findViewById<WZMap>(R.id.wzMap).setMapReadyListener { upDataTrack() }
    }

    private fun initListener() {
        findViewById<TextView>(R.id.startTime).setOnClickListener {
            // Method references let one picker flow set either bound.
            chooseDate(::setStartTimeValue)
        }
        findViewById<TextView>(R.id.endTime).setOnClickListener {
            chooseDate(::setEndTimeValue)
        }
        findViewById<TextView>(R.id.getTrackBtn).setOnClickListener {
            upDataTrack()
        }
        findViewById<ImageView>(R.id.upZoomLevel).setOnClickListener { setZoom(true) }
        findViewById<ImageView>(R.id.downZoomLevel).setOnClickListener { setZoom(false) }
    }

    private fun setZoom(isUp: Boolean) {
        if (isUp) {
            findViewById<WZMap>(R.id.wzMap).zoomIn()
        } else {
            findViewById<WZMap>(R.id.wzMap).zoomOut()
        }
    }

    //更新轨迹
    private fun upDataTrack() {
        // Caps the span at 30 days by moving the start. An end minus 45 days becomes end minus 30
        // days, which the one-hour check in setStartTimeValue then accepts.
        if (endTimeValue - startTimeValue > TimeUnit.DAYS.toMillis(30)) {
            longToast("最大支持查询30天范围内的轨迹记录信息")
            setStartTimeValue(endTimeValue - TimeUnit.DAYS.toMillis(30))
        }

        val userInfo = UserInfo2.getUserInfo()
        if (userInfo != null) {
            // The logged-in user's id identifies the requester, and friendId is the user whose
            // track is fetched.
            val userId = userInfo.user_id
            //请求期间日期选择不可用，返回结果后重新启用
            for (view in listOf(findViewById<TextView>(R.id.startTime), findViewById<TextView>(R.id.endTime))) {
                view.isEnabled = false
            }
            friendTrackViewModel.requestFriendTrack(userId, friendId, startTimeValue,
                endTimeValue, {
                    for (view in listOf(findViewById<TextView>(R.id.startTime), findViewById<TextView>(R.id.endTime))) {
                        view.isEnabled = true
                    }
                    //删除经纬度都为0的坏点
                    val newList = it.filter { pathBean -> pathBean.latitude.toDoubleOrNull() ?: 0.0 != 0.0 || pathBean.longitude.toDoubleOrNull() ?: 0.0 != 0.0 }
                    drawTrack(newList)
                    // Uses the filtered list, so the camera ignores the dropped points.
                    moveMapFocus(newList.map { pathBean -> LatLng(pathBean.latitude.toDouble(), pathBean.longitude.toDouble()) })
                }, {
                    for (view in listOf(findViewById<TextView>(R.id.startTime), findViewById<TextView>(R.id.endTime))) {
                        view.isEnabled = true
                    }
                })
        } else {
            toast("未登录，请先登录。")
        }
    }

    private fun drawTrack(list: List<PathBean>) {
        // Markers and the line from the previous query are removed before anything else, so an
        // empty result leaves the map without a track.
        for (marker in markers) {
            marker.remove()
        }
        markers.clear()
        findViewById<WZMap>(R.id.wzMap).removeLayer()
        // Returning here before the markers are built keeps first() and last() from running on an
        // empty list.
        if (list.isEmpty()) {
            notTrackDialog.show()
            return
        }
        val mapList = list.map { pathBean ->
            LatLng(pathBean.latitude.toDouble(), pathBean.longitude.toDouble())
        }
        //标记起点和终点
        fun setStartMaker(pathBean: PathBean) {
            val time = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
            markers.add(
                findViewById<WZMap>(R.id.wzMap).addMarker(
                    MarkerOptions().title("起点").position(mapList.first())
                        .snippet(time.format(startTimeValue))
                        .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_track_start))
                ))
        }

        setStartMaker(list.first())
        // The end marker opens its info window at once; the start marker's stays closed until
        // clicked.
        markers.run {
            add(
                findViewById<WZMap>(R.id.wzMap).addMarker(
                    MarkerOptions().title("终点").position(mapList.last())
                        .snippet(SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(endTimeValue))
                        .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_track_end))
                ).apply {
                    showInfoWindow()
                }
            )
        }
        // A click toggles the clicked marker's info window.
        findViewById<WZMap>(R.id.wzMap).setOnMarkerClickListener {
            if (it?.isInfoWindowShown == true) {
                it.hideInfoWindow()
            } else it?.showInfoWindow()
            true
        }
        // The polyline is added only on API 23 and above; older devices get the two markers alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<WZMap>(R.id.wzMap).addPolyline(PolylineOptions().addAll(mapList).color(0xaaff0000.toInt())
                .width(4f))
        }
    }

    //移动镜头到合适的 最大范围
    private fun moveMapFocus(areaList: List<LatLng>) {
        // Centers on the midpoint of the points' bounding box without changing the zoom. Latitudes
        // 30 to 32 and longitudes 120 to 122 pass 121 and then 31, longitude first.
        if (areaList.isEmpty()) return
        val minX = areaList.minOf { it.lat }
        val maxX = areaList.maxOf { it.lat }
        val minY = areaList.minOf { it.lon }
        val maxY = areaList.maxOf { it.lon }
        findViewById<WZMap>(R.id.wzMap).kAnimateCamera((minY + maxY) / 2, (minX + maxX) / 2)
    }


    /**
     * A date pick opens the time picker, and the time pick builds the timestamp. Both listeners
     * are reassigned on every call, so only the most recent caller's callback receives the result.
     */
    private fun chooseDate(timeCall: (Long) -> Unit) {
        datePickerDialog.show(supportFragmentManager, null)
        datePickerDialog.onDateSetListener = { year, month, day ->
            timePickerDialog.show(supportFragmentManager, null)
            timePickerDialog.onTimeSetListener = { hour, minute ->
                cal.run {
                    set(Calendar.YEAR, year)
                    set(Calendar.MONTH, month)
                    set(Calendar.DAY_OF_MONTH, day)
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                }
                timeCall(cal.timeInMillis)
            }
        }
    }

    /**
     * The lifecycle overrides below forward each activity callback to the map view of the same
     * name.
     */
    override fun onStart() {
        super.onStart()
        findViewById<WZMap>(R.id.wzMap).onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WZMap>(R.id.wzMap)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WZMap>(R.id.wzMap)?.onPause()
    }

    override fun onStop() {
        super.onStop()
        findViewById<WZMap>(R.id.wzMap).onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<WZMap>(R.id.wzMap).onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WZMap>(R.id.wzMap)?.onDestroy()
    }

}
