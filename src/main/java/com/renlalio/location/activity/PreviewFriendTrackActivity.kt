/*
 * Shows a map with a fixed track of points, a start marker, an end marker and, on Android 6.0 or
 * later, a line joining the points. The two time fields check each other: every assignment is
 * clamped against the other field and the current time, and is then shown in its text view. Map
 * setup waits for the map-ready callback, which sets the times first and then draws the track and
 * centres the camera. The lifecycle overrides forward each event to the map view.
 */
package com.renlalio.location.activity

import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.wz.location.map.extend.kAnimateCamera
import com.wz.location.map.model.LatLng
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.PolylineOptions
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.location.R
import kotlinx.android.synthetic.main.activity_preview_friend_track.*
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class PreviewFriendTrackActivity : AppCompatActivity(R.layout.activity_preview_friend_track) {

    /**
     * Clamped to at most one hour before endTimeValue, so endTimeValue must already be set. For
     * example, with an end of 12:00, asking for 11:30 stores 11:00 and shows a toast.
     */
    private var startTimeValue: Long = 0
        private set(value) {
            if (value > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
                longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
                field = endTimeValue - TimeUnit.HOURS.toMillis(1)
            } else {
                field = value
            }

            // The safe call skips the label update when the view is not available.
            startTime?.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(field)
        }

    private var endTimeValue: Long = 0
        /**
         * Any value at or before startTimeValue, or later than now, falls back to the current
         * time. While startTimeValue is still 0, only the future-time check can reject a value.
         */
        private set(value) {
            field = when {
                value <= startTimeValue -> {
                    longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
                    System.currentTimeMillis()
                }
                value > System.currentTimeMillis() -> {
                    longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
                    System.currentTimeMillis()
                }
                else -> {
                    value
                }
            }

            endTime?.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(field)
        }

    companion object {
        /**
         * A shared array of 16 hard-coded points, built on first use and used as the drawn track.
         */
        private val locationList: Array<LatLng> by lazy {
            arrayOf(
                LatLng(22.524797, 113.967241),
                LatLng(22.522676, 113.967306),
                LatLng(22.520654, 113.967263),
                LatLng(22.520178, 113.967306),
                LatLng(22.520094, 113.965943),
                LatLng(22.519901, 113.965933),
                LatLng(22.519098, 113.965739),

                LatLng(22.518816, 113.965696),
                LatLng(22.518979, 113.966861),
                LatLng(22.519058, 113.967687),
                LatLng(22.519048, 113.968062),
                LatLng(22.519078, 113.970347),
                LatLng(22.518920, 113.970959),
                LatLng(22.518632, 113.971324),
                LatLng(22.518394, 113.971753),
                LatLng(22.518176, 113.972128)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        wzMap.onCreate(savedInstanceState)

        // The end time is set before the start time because the start setter clamps against it.
        // Setting the start to now minus one day then passes the one-hour check.
        wzMap.setMapReadyListener {
            endTimeValue = System.currentTimeMillis()

            startTimeValue = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)

            drawTrack(locationList.toList())
            moveMapFocus(locationList.toList())
        }

        initListener()
    }

    private fun initListener() {
        upZoomLevel.setOnClickListener {
            setZoom(true)
        }

        downZoomLevel.setOnClickListener {
            setZoom(false)
        }
    }

    /**
     * Calls first() and last(), so an empty list throws. The marker snippets show the current
     * start and end times.
     */
    private fun drawTrack(latLngs: List<LatLng>) {
        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

        // Clears what an earlier call drew before adding new markers and the line.
        wzMap.removeLayer()

        val startOptions = MarkerOptions()
            .title("起点")
            .position(latLngs.first())
            .snippet(sdf.format(startTimeValue))
            .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_track_start))

        wzMap.addMarker(startOptions)


        val endOptions = MarkerOptions()
            .title("终点")
            .position(latLngs.last())
            .snippet(sdf.format(endTimeValue))
            .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_track_end))

        wzMap.addMarker(endOptions)

        // Tapping a marker toggles its info window.
        wzMap.setOnMarkerClickListener {
            if (it != null && it.isInfoWindowShown) {
                it.hideInfoWindow()
            } else {
                it?.showInfoWindow()
            }
            true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val options = PolylineOptions()
                .addAll(latLngs)
                .color(0xAAFF0000.toInt())
                .width(4f)

            wzMap.addPolyline(options)
        }
    }

    /**
     * Animates the camera to the centre of the points' bounding box, passing longitude first. For
     * this track the latitude is (22.524797 + 22.518176) / 2 = 22.5214865 and the longitude is
     * (113.972128 + 113.965696) / 2 = 113.968912. An empty list throws.
     */
    private fun moveMapFocus(latLngs: List<LatLng>) {
        val minLat = latLngs.minOf { it.lat }
        val maxLat = latLngs.maxOf { it.lat }

        val minLon = latLngs.minOf { it.lon }
        val maxLon = latLngs.maxOf { it.lon }

        wzMap.kAnimateCamera(
            (maxLon + minLon) / 2,
            (maxLat + minLat) / 2
        )
    }

    private fun setZoom(isUp: Boolean) {
        if (isUp) {
            wzMap.zoomIn()
        } else {
            wzMap.zoomOut()
        }
    }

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
}
