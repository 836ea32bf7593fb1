// Stand-in (stubs/): the map SDK's Kotlin helper that moves the camera to a point, longitude first.
package com.wz.location.map.extend

import com.wz.location.map.view.WZMap

fun WZMap.kAnimateCamera(longitude: Double, latitude: Double) {
    moveCamera(longitude, latitude)
}
