/*
 * Plain holder for one message; status matters only for invite messages, which MessageFragment
 * lets the user agree to or refuse, setting it to 1 or 2.
 */
package com.renlalio.location.bean

/**
 * A message of the user's list (messageList, lastMessage); category is MessageFragment.MessageType.id.
 */
class MessageBean {
    var id: Int = 0
    var user_id: Int = 0
    var sendout_user_id: Int = 0
    var sendout_phone: String? = null
    var category: Int = 0
    var title: String? = null
    var content: String? = null
    /** 0 未处理, 1 已同意, 2 已拒绝 */
    var status: Int = 0
    var create_time: String? = null
    var lastUpdateTime: Long = 0
}
