/*
 * Share targets, each with a display label, a numeric code and an h5Arg string.
 */
package com.renlalio.location

enum class ShareAppType(val label:String,val code:Int,val h5Arg:String) {
    qq("QQ",0,"qq"),
    wechat("微信",1,"wx"),
    phone("手机",2,"bs"),

}
