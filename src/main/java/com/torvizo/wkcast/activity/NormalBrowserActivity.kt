/*
 * Shows a web page inside the app. Callers open it through ARouter with a URL, a title and a
 * download flag, and ARouter injects these into the fields before any setup runs. onCreate
 * configures the WebView and installs two clients: a WebViewClient that shows and hides the
 * progress bar and decides which links leave the WebView, and a WebChromeClient that handles
 * JavaScript dialogs, page titles and progress. The isResume flag, set by onResume and cleared by
 * onPause, makes JavaScript dialogs get cancelled while the screen is not in the foreground. Only
 * http or https target URLs are loaded; any other target closes the activity at once.
 */
package com.torvizo.wkcast.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.webkit.DownloadListener
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.barlibrary.ImmersionBar
import com.torvizo.wkcast.R
import com.torvizo.wkcast.config.ConfigClient
import kotlin.jvm.JvmField

/**
 * This path must match the string built in both startThis overloads, or navigation will not reach
 * this activity.
 */
@Route(path = "/page/normalbrowser")
class NormalBrowserActivity : AppCompatActivity(), View.OnClickListener, DownloadListener {
    /**
     * Filled by ARouter inject from the extra whose key is the field name, which is why the KEY
     * constants repeat the field names exactly.
     */
    @JvmField
    @Autowired
    var targetUrl: String = ""
    @JvmField
    @Autowired
    var title: String = ""
    /**
     * Stays false unless the three-argument startThis passes true, so by default onDownloadStart
     * ignores every download.
     */
    @JvmField
    @Autowired
    var allowDownload = false
    lateinit private var webView: WebView
    lateinit private var progressBar: ProgressBar
    lateinit private var immersionBar: ImmersionBar
    lateinit private var webTitle: TextView

    companion object {
        const val KEY_URL = "targetUrl"
        const val KEY_TITLE = "title"
        const val ALLOW_DOWNLOAD = "allowDownload"

        /**
         * An empty url makes this return without navigating and without any feedback to the
         * caller.
         */
        fun startThis(url: String, title: String, download: Boolean) {
            if (TextUtils.isEmpty(url)) {
                return
            }
            ARouter.getInstance().build("/page/normalbrowser")
                    .withString(NormalBrowserActivity.KEY_URL, url)
                    .withString(NormalBrowserActivity.KEY_TITLE, title)
                    .withBoolean(NormalBrowserActivity.ALLOW_DOWNLOAD, download)
                    .navigation()
        }

        /**
         * No boolean extra is added here, so allowDownload keeps its default false and downloads
         * are ignored.
         */
        fun startThis(url: String, title: String) {
            if (TextUtils.isEmpty(url)) {
                return
            }
            ARouter.getInstance().build("/page/normalbrowser")
                    .withString(NormalBrowserActivity.KEY_URL, url)
                    .withString(NormalBrowserActivity.KEY_TITLE, title)
                    .navigation()
        }
    }

    /**
     * Hands the file URL to whatever app handles ACTION_VIEW. If no app matches, the exception is
     * swallowed and nothing happens.
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        if (allowDownload) {
            val intent = Intent(Intent.ACTION_VIEW)
            val downloadUrl = Uri.parse(url)
            intent.data = downloadUrl
            try {
                this@NormalBrowserActivity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    /**
     * A null view is ignored, and only the back button id is acted on.
     */
    override fun onClick(view: View?) {
        view ?: return
        when (view.id) {
            R.id.about_actionbar_back -> finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate and setContentView, so targetUrl, title and
        // allowDownload are set before anything reads them.
        ARouter.getInstance().inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_normal_browser)
        immersionBar = ImmersionBar.with(this)
        immersionBar.statusBarColor(R.color.colorPrimary)
        immersionBar.statusBarAlpha(0.0f)
        immersionBar.statusBarDarkFont(true, 0.2f)
        immersionBar.init()
        findViewById<View>(R.id.about_actionbar_back).setOnClickListener(this)
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progress)
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowContentAccess = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.loadWithOverviewMode = true
        webSettings.textSize = WebSettings.TextSize.NORMAL
        webSettings.domStorageEnabled = true
//支持文件读取功能
        webSettings.allowFileAccess = true
//如果本地有没过期的,则使用本地cache，否则，从网络上下载一份
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        // Registers this activity, so links the WebView treats as downloads arrive in
        // onDownloadStart.
        webView.setDownloadListener(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
//            设置 交互模式 MIXED_CONTENT_COMPATIBILITY_MODE ： 当涉及到混合式内容时，WebView 会尝试去兼容最新Web浏览器的风格。 这是5.0中默认的模式 MIXED_CONTENT_ALWAYS_ALLOW : 允许从任何来源加载内容，即使起源是不安全的。 这是最不安全的操作模式。
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            // Adds no handling and returns the default result, so every request loads normally.
            override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? {
                return super.shouldInterceptRequest(view, url)
            }

            // 以配置的 scheme 开头的链接交给系统打开，其他非 http(s) 链接不在 WebView 中加载
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null || TextUtils.isEmpty(url)) {
                    return false
                }
                val schemes = ConfigClient.urlScheme.value()
                var isConfiguredScheme = false
                if (!TextUtils.isEmpty(schemes)) {
                    isConfiguredScheme = schemes.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).any { !it.isNullOrEmpty() && url.startsWith(it) }
                }
                // Both branches return true, so the WebView never loads a configured-scheme link,
                // even when no app can open it.
                if (isConfiguredScheme) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        this@NormalBrowserActivity.startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        return true
                    }

                } else {
                    if (!url.startsWith("http") && !url.startsWith("https")) {
                        return true
                    }
                }
                // Returning false lets the WebView load http and https links itself.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {}
            // When paused, the confirm is cancelled and true is returned, so no dialog appears and
            // the page sees the confirm as declined.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                if (isResume) {
                    return super.onJsConfirm(view, url, message, result)
                } else {
                    if (result != null) {
                        result.cancel()
                    }
                    return true
                }
            }

            // The alert becomes a short toast and is confirmed at once, so the page's script
            // carries on without waiting for the user.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                if (isResume) {
                    Toast.makeText(this@NormalBrowserActivity, message, Toast.LENGTH_SHORT).show()
                    result?.confirm()
                } else {
                    if (result != null) {
                        result.cancel()
                    }
                }
                return true
            }

            override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
                if (isResume) {
                    return super.onJsPrompt(view, url, message, defaultValue, result)
                } else {
                    if (result != null) {
                        result.cancel()
                    }
                    return true
                }
            }

            //未传入标题时使用网页的标题
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // This checks the activity's title field, not the parameter, so a title passed by
                // the caller stays fixed and page titles are shown only when none was given.
                if (TextUtils.isEmpty(this@NormalBrowserActivity.title)) {
                    if (!TextUtils.isEmpty(title)) {
                        webTitle.text = title
                    }
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // newProgress runs from 0 to 100, and the bar is hidden again in onPageFinished.
                progressBar.setProgress(newProgress)
            }

            override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
                super.onShowCustomView(view, callback)
            }
        }
        webTitle = findViewById(R.id.title)
        // Reads the title extra directly from the intent, overwriting any injected value when the
        // extra is present.
        if (intent.hasExtra(KEY_TITLE)) {
            title = intent.getStringExtra(KEY_TITLE)
        }
        webTitle.text = title
        if (TextUtils.isEmpty(targetUrl) || !isWebUrl(targetUrl)) {
            finish()
        } else {
            webView.loadUrl(targetUrl)
        }
    }

    private fun isWebUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    override fun onDestroy() {
        super.onDestroy()
        immersionBar.destroy()
        // The WebView is destroyed in onDestroy, so it must not be used after this point.
        webView.destroy()
    }

    /**
     * Starts false, so JavaScript dialogs raised before the first onResume are cancelled.
     */
    private var isResume = false
    override fun onResume() {
        super.onResume()
        isResume = true
    }

    override fun onPause() {
        super.onPause()
        isResume = false
    }
}
