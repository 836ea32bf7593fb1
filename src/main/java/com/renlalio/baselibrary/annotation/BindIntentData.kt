package com.renlalio.baselibrary.annotation

/**
 * 标记由Intent extras填充的字段，value为extra的key，为空时用字段名
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class BindIntentData(val value: String = "")
