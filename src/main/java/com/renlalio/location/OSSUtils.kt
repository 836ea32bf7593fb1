/*
 * Uploads files to the locationfairy bucket on Alibaba Cloud OSS. The singleton's init builds the
 * OSS client from BaseConstant.context on first access, so that context must be set before
 * OSSUtils is touched. pushFile names the object from the upload time and the file's detected
 * picture type, then starts an asynchronous put. It reports back through the success or failure
 * lambda and returns the task to the caller.
 */
package com.renlalio.location

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.ImageFormatUtil
import com.renlalio.baselibrary.utils.dLog
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Locale

object OSSUtils {


    /**
     * Created lazily and shared by every pushFile call.
     */
    private val simpleDateFormat by lazy {
        SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
    }
    /**
     * Assigned once in init through initOSS, before any pushFile call can run.
     */
    private  lateinit var oss: OSSClient
    private  const val bucket = "locationfairy"

    init {
        initOSS(BaseConstant.context)
    }

    private fun initOSS(context: Context) {
        // Credentials come from a fixed STS token provider rather than being fetched per request.
        val provider: OSSCredentialProvider = OSSStsTokenCredentialProvider(
            "YOUR_ACCESS_KEY_ID",
            "YOUR_ACCESS_KEY_SECRET",
            ""
        )

        // Connection and socket timeouts are 15 seconds each, with at most 5 concurrent requests
        // and 2 retries on error.
        val conf = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000
        conf.socketTimeout = 15 * 1000
        conf.maxConcurrentRequest = 5
        conf.maxErrorRetry = 2
        // The endpoint goes through LocationNetworkUtil.serverUrl before the client uses it, and
        // the application context is passed so the client does not hold the activity.
        oss = OSSClient(context.applicationContext, LocationNetworkUtil.serverUrl("https://oss-cn-shenzhen.aliyuncs.com"), provider, conf)
    }


    //上传文件
    @Throws(FileNotFoundException::class)
    fun pushFile(file: File, successAction:(bucket:String,servicePath:String)->Unit,failAction:()->Unit): OSSAsyncTask<*> {
        // One millisecond timestamp gives both the formatted time and the suffix; for example, an
        // id ending in 123 yields a key like <yyyyMMddHHmmss>_123.<type>.
        val id = System.currentTimeMillis()
        // file.inputStream() throws FileNotFoundException for a missing file, which is the
        // exception declared on this method; the extension comes from the file's contents, not its
        // name.
        val fileKey = "${simpleDateFormat.format(id)}_${id.toString().takeLast(3)}.${ImageFormatUtil.getPicType(file.inputStream())}"

        // Objects are stored under the userUpload/ prefix in the bucket.
        val  servicePath = "userUpload/${fileKey}"
        val put = PutObjectRequest(bucket, servicePath, file.absolutePath)
        // Progress is only logged; callers get no progress callback.
        put.progressCallback = OSSProgressCallback<PutObjectRequest> { request, currentSize, totalSize ->
            dLog("currentSize: $currentSize totalSize: $totalSize","上传进度")
        }
        // The returned task lets the caller cancel the upload or wait for it.
        return oss.asyncPutObject(put,
            object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                    iLog( "文件上传成功,bucket:$bucket,servicePath:$servicePath")
                    // The caller receives the path with a leading slash, while the log line shows
                    // it without one.
                    successAction(bucket,"/$servicePath")
                }

                override fun onFailure(
                    request: PutObjectRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    // failAction receives no error details; the client or service exception is
                    // only written to the log after it runs.
                    failAction()
                    if (clientException != null) {
                        eLog(clientException.stackTraceToString())
                    }
                    if (serviceException != null) {
                        eLog("ErrorCode:"+serviceException.errorCode+",RequestId:"+serviceException.requestId+",HostId:"+serviceException.hostId+",RawMessage:"+serviceException.rawMessage+",")
                    }
                }
            })
    }
}
