// Stand-in (stubs/): a marker placed on the stand-in map; it keeps its options and info-window state.
package com.wz.location.map.model

import com.wz.location.map.view.WZMap

class Marker(private val map: WZMap, val options: MarkerOptions) {
    var isInfoWindowShown = false
        private set

    fun showInfoWindow() {
        isInfoWindowShown = true
        map.invalidate()
    }

    fun hideInfoWindow() {
        isInfoWindowShown = false
        map.invalidate()
    }

    fun remove() {
        map.removeMarker(this)
    }
}
