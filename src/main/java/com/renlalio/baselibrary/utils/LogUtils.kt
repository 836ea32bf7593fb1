/*
 * eLog writes to Android's error log, tagged "myLog," plus the caller's class name by default.
 * JvmName keeps the two-argument-object forms from clashing with the extensions' identical JVM
 * signatures.
 */
package com.renlalio.baselibrary.utils

import android.util.Log

/**
 * 这边是设计的几个日志扩展
 */
fun Any.iLog(text: String?, tag: String = this::class.java.simpleName) {
}

fun Any.dLog(text: String, tag: String = this::class.java.simpleName) {
}

fun Any.eLog(text: String, tag: String = this::class.java.simpleName) {
    Log.e("myLog,$tag", text)
}

fun iLog(text: String, tag: String = "top") {
}

@JvmName("iLogOf")
fun iLog(any: Any, text: String?, tag: String = any::class.java.simpleName) = any.iLog(text, tag)

@JvmName("eLogOf")
fun eLog(any: Any, text: String, tag: String = any::class.java.simpleName) = any.eLog(text, tag)
