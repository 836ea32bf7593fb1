/*
 * Lists the two payment channels, each carrying its string code.
 */
package com.renlalio.baselibrary.pay

enum class PayType(val type: String) {
    ali("ALI"), wx("WX")
}
