// Stand-in (stubs/): the map SDK's coordinate, latitude first, as its callers build it.
package com.wz.location.map.model

data class LatLng(val lat: Double, val lon: Double)
