/*
 * Sends a web-page card to a WeChat chat through the WeChat open SDK. init builds the IWXAPI from
 * WXPayEntryActivity.appid and must run before send. send wraps the url in a WXWebpageObject, adds
 * the title, description and thumbnail, and hands the request to the SDK.
 */
package com.renlalio.location

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wpl.location.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant

object WechatSendUtils {

    /**
     * Throws UninitializedPropertyAccessException if send runs before init.
     */
    private lateinit var api: IWXAPI

    fun init(context: Context) {
        api = WXAPIFactory.createWXAPI(context, WXPayEntryActivity.appid)
    }

    /**
     * 微信分享地址
     */
    fun send(url: String, title: String = "这是标题", description: String = "这是描述",
             bitmap: Bitmap = BitmapFactory.decodeResource(BaseConstant.context.resources, R.mipmap.ic_launcher)) {
        // When bitmap is omitted, the default thumbnail is decoded from the launcher icon through
        // BaseConstant.context on every call.
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url //跳转地址

        val msg = WXMediaMessage()
        msg.mediaObject = webpage
        msg.title = title
        msg.description = description   //描述

        msg.setThumbImage(bitmap)       //缩略图
        val req = SendMessageToWX.Req()
        req.transaction = "webpage"     //webPage
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession                   //分享到微信
        api.sendReq(req)
    }
}
