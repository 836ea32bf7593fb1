package com.renlalio.location.model

import android.net.Uri

import androidx.lifecycle.ViewModel

import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

/**
 * description : 含有图片的添加页面的View Model
 */
class CreatePictureViewModel :ViewModel() {

    private var sendPicStringRequest: StringRequest?=null

    /**
     *  发送图片定位请求，成功后回调返回的定位id；未登录时直接回调失败
     */
    fun sendPicturePosition(
        fred_nick: String,
        notice_remark: String,
        picture_image: String,
        successAction:(locationId:Int)->Unit,
        failAction:(msg:String)->Unit
    ) {
        // With no logged-in user, failAction runs at once and no request is sent.
        UserInfo2.userInfo?.also {
            val userId = it.user_id
            val hashMap = HashMap<String, String>()
            hashMap["user_id"] = userId.toString()
            hashMap["fred_nick"] = fred_nick
            hashMap["notice_remark"] = notice_remark
            hashMap["picture_image"] = picture_image
            sendPicStringRequest = LocationNetworkUtil.sendPostSecret(
                "https://catapi.locator.example/location/redbagpicture/picturePlus", hashMap,
                success = { bodyString ->
                    iLog(this,bodyString,"图片定位")
                    try {
                        val jsonObject = JSONObject(bodyString)
                        val resultCode = jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        if (resultCode == 200) {
                            successAction.invoke(jsonObject.getInt("data"))
                        } else {
                            failAction.invoke(msg)
                        }
                    } catch (e: Exception) {
                        // Parse failures are reported as a server error, not as a network error.
                        failAction.invoke("服务器异常")
                    }
                },
                error = {
                    iLog(this,"异常","图片定位")
                    failAction.invoke("网络异常")
                })
        }?:failAction.invoke("未登录")
    }

    /**
     * uri 转化为文件
     * @param uri
     * @return file（uri的转化对象）
     */
    @Throws(IOException::class)
    fun uriToFile(uri: Uri): File {
        // The fixed name means every call overwrites the same cache file. A second conversion
        // replaces the first one's content.
        val tempFile = File(BaseConstant.context.cacheDir, "temp")
        if (tempFile.exists()) {
            tempFile.delete()
        }
        // If the resolver returns no stream, the method still returns the file. That file was
        // deleted just above, so it may not exist.
        BaseConstant.context.contentResolver.openInputStream(uri)?.use { inputStream ->
            FileOutputStream(tempFile).use { outputStream ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // The loop copies in 1024-byte chunks until read returns -1 at end of stream.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
            }
        }
        return tempFile
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the pending upload here stops its callbacks after the ViewModel is cleared.
        sendPicStringRequest?.cancel()
    }
}
