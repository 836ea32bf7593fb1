/*
 * Plain holder for one emergency contact's phone and creation time.
 */
package com.renlalio.location.bean

/**
 * An emergency contact (fastLinkmanList).
 */
class UrgentBean {
    var id: Int = 0
    var user_id: Int = 0
    var fred_phone: String? = null
    var create_time: String? = null
}
