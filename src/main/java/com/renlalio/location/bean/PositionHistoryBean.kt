/*
 * Plain holder for one sent item; PositionHistoryListActivity picks the row kind from
 * positionTypeCode and sets status to 2 once a refund request succeeds.
 */
package com.renlalio.location.bean

/**
 * A red packet or picture position the user sent (redbagList, pictureList);
 * positionTypeCode is PositionType.code.
 */
class PositionHistoryBean {
    var id: Int = 0
    var user_id: Int = 0
    var fred_nick: String? = null
    var user_phone: String? = null
    var notice_remark: String? = null
    var picture_image: String? = null
    var user_send_money: String? = null
    var fred_receive_money: String? = null
    var buy_order_number: String? = null
    /** 1 已发送, 2 已退款 */
    var status: Int = 0
    var create_time: String? = null
    var positionTypeCode: Int = 0
}
