// Stand-in (stubs/): the map view. No tiles: it keeps markers, lines and the camera (centre and zoom)
// and draws them as plain shapes (a circle per marker, in its icon's centre colour, and the lines)
// projected around the camera centre.
package com.wz.location.map.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.wz.location.map.model.LatLng
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.PolylineOptions

class WZMap @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<PolylineOptions>()
    var cameraLon = 116.397
        private set
    var cameraLat = 39.909
        private set
    var zoom = 15
        private set

    private var markerClickListener: ((Marker?) -> Boolean)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 12 * resources.displayMetrics.density

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() { removeLayer() }

    /** Calls the listener once the view is attached, as a loaded map would. */
    fun setMapReadyListener(listener: () -> Unit) {
        post { listener() }
    }

    fun setOnMarkerClickListener(listener: (Marker?) -> Boolean) {
        markerClickListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also {
        markers.add(it)
        invalidate()
    }

    fun removeMarker(marker: Marker) {
        markers.remove(marker)
        invalidate()
    }

    fun addPolyline(options: PolylineOptions) {
        polylines.add(options)
        invalidate()
    }

    /** Clears every marker and line. */
    fun removeLayer() {
        markers.clear()
        polylines.clear()
        invalidate()
    }

    fun moveCamera(longitude: Double, latitude: Double) {
        cameraLon = longitude
        cameraLat = latitude
        invalidate()
    }

    fun zoomIn() { if (zoom < 20) zoom++; invalidate() }
    fun zoomOut() { if (zoom > 3) zoom--; invalidate() }

    private fun pixelsPerDegree() = 256.0 * (1 shl zoom) / 360.0
    private fun x(p: LatLng) = (width / 2.0 + (p.lon - cameraLon) * pixelsPerDegree()).toFloat()
    private fun y(p: LatLng) = (height / 2.0 - (p.lat - cameraLat) * pixelsPerDegree()).toFloat()

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE4))
        paint.style = Paint.Style.STROKE
        for (line in polylines) {
            paint.color = line.color
            paint.strokeWidth = line.width
            line.points.zipWithNext { a, b -> canvas.drawLine(x(a), y(a), x(b), y(b), paint) }
        }
        paint.style = Paint.Style.FILL
        for (marker in markers) {
            val p = marker.options.position ?: continue
            val icon = marker.options.icon
            paint.color = icon?.getPixel(icon.width / 2, icon.height / 2) ?: Color.RED
            canvas.drawCircle(x(p), y(p), radius, paint)
            if (marker.isInfoWindowShown) {
                paint.color = Color.BLACK
                paint.textSize = radius
                val text = listOfNotNull(marker.options.title, marker.options.snippet).joinToString(" ")
                canvas.drawText(text, x(p) - radius, y(p) - radius * 1.5f, paint)
            }
        }
    }

    /** A tap on a marker goes to the click listener; unhandled, it toggles the marker's info window. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val hit = markers.lastOrNull { m ->
                val p = m.options.position ?: return@lastOrNull false
                val dx = x(p) - event.x
                val dy = y(p) - event.y
                dx * dx + dy * dy <= radius * radius * 4
            }
            if (hit != null && markerClickListener?.invoke(hit) != true) {
                if (hit.isInfoWindowShown) hit.hideInfoWindow() else hit.showInfoWindow()
            }
        }
        return true
    }
}
