/*
 * Data holder for one page's ad settings. Either entry may be null, and AdType's toString lists
 * its three fields.
 */
package com.renlalio.baselibrary.bean.ad

/**
 * 广告配置中一个页面的开关：开屏(spread_screen)和原生/对话框(native_screen)
 */
class AdPager(val spread_screen: AdType? = null, val native_screen: AdType? = null) {

    class AdType(val status: Boolean = false, val times: Int = 0, val pay_add: Int = 0) {
        override fun toString() = "AdType(status=$status, times=$times, pay_add=$pay_add)"
    }
}
