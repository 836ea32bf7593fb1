// Stand-in (stubs/): the map SDK's polyline options, a chainable builder of points, colour and width.
package com.wz.location.map.model

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color: Int = 0xFF000000.toInt(); private set
    var width: Float = 1f; private set

    fun addAll(points: List<LatLng>) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}
