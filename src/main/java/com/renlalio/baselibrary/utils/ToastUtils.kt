/*
 * Small top-level helpers: short and long toasts on a Context, a click event that is only logged,
 * and clean-up of phone numbers.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.widget.Toast

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/**
 * JvmName keeps this function's Java name apart from the extension above, which also compiles to a
 * static toast(Context, String).
 */
@JvmName("toastIn")
fun toast(context: Context, text: String) = context.toast(text)

fun Context.longToast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

/**
 * 点击统计：只记录到日志
 */
fun clickStatistics(event: String) {
    iLog(event, "clickStatistics")
}

/**
 * 去掉号码中的空格、横线等非数字字符以及+86/86前缀
 */
fun formatPhoneNum(phone: String): String {
    val digits = phone.filter { it.isDigit() }
    // Example: "+86 138-0000-0000" leaves 13 digits starting with 86, so 13800000000 is returned.
    // Digit strings of any other length are returned unchanged.
    return if (digits.length == 13 && digits.startsWith("86")) digits.substring(2) else digits
}
