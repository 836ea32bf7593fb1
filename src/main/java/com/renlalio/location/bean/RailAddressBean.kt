/*
 * Plain holder for one fence; coordinates are nullable strings, and distance, shown by
 * RailAddressAdapter with an m suffix, defaults to 100.
 */
package com.renlalio.location.bean

/**
 * A fence ("rail") that alerts when the friend enters or leaves a place (scopeList).
 */
class RailAddressBean {
    var id: Int = 0
    var self_user_id: Int = 0
    var fred_user_id: Int = 0
    var self_phone: String? = null
    var fred_phone: String? = null
    var remark: String? = null
    var place_str: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var distance: Int = 100
    var create_time: String? = null
}
