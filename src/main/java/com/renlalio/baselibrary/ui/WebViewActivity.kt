/*
 * Shows a web page in a full-screen WebView built in code, taking the address from the intent
 * extra under URL_KEY. The companion functions are the entry points: gotoWebView opens this
 * activity directly, while gotoProtocolText builds an agreement URL, tries an external viewer
 * first and falls back to this activity. Back presses step through the WebView's history before
 * closing the activity.
 */
package com.renlalio.baselibrary.ui

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.iLog

class WebViewActivity : AppCompatActivity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)

        // With no extra, url is null and nothing is loaded, so the view stays blank.
        val url = intent?.getStringExtra(URL_KEY)

        this.iLog(url, "webview")

        if (url != null) {
            webView?.loadUrl(url)
        }
        webView?.run {
            initSettings(this)
        }
    }

    /**
     * 初始化Webview的配置
     */
    private fun initSettings(webview: WebView) {
        val webSettings = webview.settings
        webSettings.javaScriptEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        // mixedContentMode only exists from API 21, so older devices skip the setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.displayZoomControls = false

        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        webSettings.allowFileAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadsImagesAutomatically = true
        webSettings.defaultTextEncodingName = "utf-8"


        webSettings.setGeolocationEnabled(true)

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser, and every certificate error stops the load.
        webview.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
                handler.cancel()  // 证书校验失败时取消加载
            }
        }

        // Downloads are handed to another app as an ACTION_VIEW intent; with no app to view the
        // link nothing happens. The check skips this once the activity is finishing.
        webview.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            if (isFinishing) {
                return@setDownloadListener
            }
            // Any exception other than ActivityNotFoundException still propagates out of the
            // listener.
            val uri = Uri.parse(url)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
            }
        }

    }

    override fun onBackPressed() {
        // canGoBack is true only when there is history, so each back press returns one page until
        // the first page is reached; the next press finishes the activity.
        if (webView != null && webView!!.canGoBack()) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * code is sent as content_type in gotoProtocolText's URL; each constant's code equals its
     * name.
     */
    enum class ProtocolEnum(val code: String) {
        pp("pp"), ua("ua"), sdk("sdk"), collectInfo("collectInfo"), pay_protocol("pay_protocol"), permissions("permissions")
    }

    companion object {


        /**
         * Shared by both launchers and onCreate, so the extra written and the extra read always
         * match.
         */
        private const val URL_KEY = "url_key"


        /**
         * 访问网页页面
         */
        fun gotoWebView(context: Context, url: String) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(URL_KEY, url)
            // An Application context has no task of its own, so the activity must start in a new
            // task; Activity contexts skip the flag.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }


        /**
         * 访问默认的协议，优先用外部浏览器打开，失败时用本页面打开
         */
        fun gotoProtocolText(context: Context, type: ProtocolEnum) {
            val intent = Intent(context, WebViewActivity::class.java)

            // The query carries the enum code, the app label, the package name, and the channel
            // and company name from BaseConstant.
            val url = "https://privacy.example/privacy_policy/aaa_android/main_entrance.html?" +
                    "content_type=${type.code}" +
                    "&app_name=${context.packageManager.getApplicationLabel(context.applicationInfo)}" +
                    "&pack_name=${context.packageName}" +
                    "&channel=${BaseConstant.channel}" +
                    "&companyName=${BaseConstant.companyName}" +
                    "&email=contact@company.example"
            intent.putExtra(URL_KEY, url)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The external view goes first; any exception, such as no app handling the link, falls
            // through to the prepared in-app intent, and the log line runs only after an external
            // start succeeds.
            try {
                val intentWeb = Intent(Intent.ACTION_VIEW)
                intentWeb.data = Uri.parse(url)
                context.startActivity(intentWeb)
                this.iLog(url, "app-webview")
            } catch (e: Exception) {
                context.startActivity(intent)
            }

        }
    }
}
