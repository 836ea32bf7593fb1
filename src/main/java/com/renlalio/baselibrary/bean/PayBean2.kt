/*
 * Builds the parameters for a payment request from a chosen VIP package and payment type, and
 * flattens them to string pairs for sending.
 */
package com.renlalio.baselibrary.bean

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.pay.VipInfo

data class PayBean2(
    val buy_order_number: String,
    val fee: Float,
    val body: String,
    val user_package: String,
    val user_pkg_chn: String,
    val user_system: Int // 1 代表安卓
) {

    public companion object {

        /**
         * The order number joins the package name and id, user id, channel without its leading
         * underscore, pay type, the last four digits of the current epoch seconds and a fixed 21;
         * for example, seconds 1700001234 contribute 1234.
         */
        fun getPayParameter(vipInfo: VipInfo, payType: PayType) = PayBean2(
            "${vipInfo.name}_${vipInfo.id}_${UserInfo2.userInfo?.user_id}_${BaseConstant.channel.removePrefix("_")}_${payType.type}_${
                (System.currentTimeMillis() / 1000).toString().takeLast(4)
            }_21",
            vipInfo.now_price,
            vipInfo.describe,
            BaseConstant.context.packageName,
            BaseConstant.appName,
            1
        )

    }

    /**
     * fee goes through Float's string form, so 9.9f becomes "9.9".
     */
    fun toMap():Map<String,String>{
        return mapOf(
            "buy_order_number" to buy_order_number,
            "fee" to "$fee",
            "body" to body,
            "user_package" to user_package,
            "user_pkg_chn" to user_pkg_chn,
            "user_system" to "$user_system"
        )
    }
}
