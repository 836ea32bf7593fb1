/*
 * Plain holder for one track point; coordinates are strings that default to "0" rather than null.
 */
package com.renlalio.location.bean

/**
 * One point of a friend's track (checkTrack).
 */
class PathBean {
    var latitude: String = "0"
    var longitude: String = "0"
    var place_str: String? = null
    var create_time: String? = null
}
