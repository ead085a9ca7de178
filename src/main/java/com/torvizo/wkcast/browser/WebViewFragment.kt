/*
 * Hosts the browser's WebView and keeps the state of the page it shows: its URL, title, favicon
 * and whether its video is ready. Each page start clears that state and hides the cast button.
 * Each page finish reports the title to BrowserActivity and has JSMaster inject its script, whose
 * request is answered from the app's assets. Every other request is checked against the ad-block
 * rules of the page's host. JSMaster reports back through onVideoReady and onCastVideoStart, which
 * show and hide the cast button.
 */
package com.torvizo.wkcast.browser

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torvizo.wkcast.R
import com.torvizo.wkcast.ad.ADBlockUtils
import java.io.ByteArrayInputStream

/**
 * The browser's page: the WebView with the cast bridge (JSMaster), the injected page script served
 * from assets, the ad-block rules of the page's site, and the cast button shown once the page's
 * video is ready.
 */
class WebViewFragment : Fragment() {
    private lateinit var webView: WebView
    private lateinit var castButton: View
    private lateinit var jsMaster: JSMaster
    /**
     * Volatile because WebView calls shouldInterceptRequest, which reads this, on a thread other
     * than the main one.
     */
    @Volatile private var pageUrl: String? = null
    private var pageTitle: String? = null
    private var favicon: String? = null
    private var videoReady = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_webview, container, false)
        webView = root.findViewById(R.id.webview)
        castButton = root.findViewById(R.id.cast_button)
        // The lambda reads jsMaster only when the button is tapped, after jsMaster is set at the
        // end of this method.
        castButton.setOnClickListener { jsMaster.castVideoInThisPage() }
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = !url.startsWith("http")

            override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                pageUrl = url
                pageTitle = null
                this@WebViewFragment.favicon = null
                videoReady = false
                showCastButton(false)
            }

            override fun onPageFinished(view: WebView, url: String) {
                (activity as? BrowserActivity)?.onUrlTitleChange(getPageTitle().ifEmpty { url }, url)
                jsMaster.injectJS()
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                if (JSMaster.isInjectJsAddress(url)) {
                    return WebResourceResponse("application/javascript", "utf-8", view.context.assets.open("qcast.js"))
                }
                // Rules are picked by the host of the page, not of the request, so an image from
                // cdn.example on a page of news.example is matched against news.example's rules.
                // Before any page has started, the request's own host is used. A host with no
                // rules lets the request go ahead.
                val rules = ADBlockUtils.instance.getAdFliterMap()[Uri.parse(pageUrl ?: url).host] ?: return null
                // A request whose URL contains any rule string gets an empty text/plain body in
                // place of the real resource.
                return if (rules.any { url.contains(it) }) WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0))) else null
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                pageTitle = title
            }
        }
        jsMaster = JSMaster(webView, this)
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        jsMaster.stopEveryThing()
    }

    fun loadUrl(url: String) = webView.loadUrl(url)

    fun getPageUrl() = pageUrl

    fun getPageTitle() = pageTitle ?: ""

    fun getFavicon() = favicon

    fun setFavicon(favicon: String) {
        this.favicon = favicon
    }

    fun getCookie(): String? = pageUrl?.let { CookieManager.getInstance().getCookie(it) }

    fun showCastButton(show: Boolean) {
        castButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The cast button is offered only on a page whose video is ready. */
    fun isCastButtonEnabled() = videoReady

    /**
     * videoReady stays true after onCastVideoStart hides the button, so isCastButtonEnabled still
     * answers true.
     */
    fun onVideoReady() {
        videoReady = true
        showCastButton(true)
    }

    /** The page script started casting its video: the button waits for the result. */
    fun onCastVideoStart() = showCastButton(false)
}
