/*
 * Holds one VIP plan's prices, duration and label, plus a per-day price.
 */
package com.renlalio.baselibrary.pay

class VipInfo(var now_price: Float = 78f,
              var original_price: Float = 98f,
              var id: Int = 4, var name: String = "VIP",
              var describe: String = "终身",
              var expire: Int = 36500) {
    /**
     * Divides now_price by expire days, with a floor of 0.01. With the defaults, 78 / 36500 ≈
     * 0.0021, so 0.01 is returned.
     */
    val dayPrice: Float get() {
        val v = now_price / expire
        return if (v < 0.01f) 0.01f else v
    }
}
