/*
 * Bridges a page shown in a WebView and the casting machinery: the script injected into the page
 * reports videos through the CASTAPI interface, and the results are cast to the current device or
 * to one picked in a dialog. Calls from the page arrive on a background thread and are posted to
 * the main-thread handler before they touch the fragment or the cast state. Every cast path ends
 * in castVideoToTV, then castVideo or connectAndCast, and then onCastSuccessImpl or
 * onCastFailureImpl. Those two show the outcome as a toast, as a page message through
 * replaceVideo, and as analytics, and they update preferences. The two public flags carry state
 * between page callbacks and the outcome handlers.
 */
package com.torvizo.wkcast.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.ClipboardManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.activity.NormalBrowserActivity
import com.torvizo.wkcast.ad.PlayVideoStatus
import com.torvizo.wkcast.ad.PushVideoActivity
import com.torvizo.wkcast.ad.AdCallbacks.ShareEligibility
import com.torvizo.wkcast.browser.media.CastMediaMetaData
import com.torvizo.wkcast.browser.media.VideoTypeResult
import com.torvizo.wkcast.dbmodel.CastVideoDBHelper
import com.torvizo.wkcast.dbmodel.CastVideoHistory
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.DeviceDialogFragment
import com.torvizo.wkcast.device.PhoneDevice
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.impl.wkremote.WKRemoteDevice
import com.torvizo.wkcast.device.media.Media
import com.torvizo.wkcast.device.media.Video
import com.torvizo.wkcast.config.HttpClient
import com.torvizo.wkcast.net.http.FileResponseHandler
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.http.response.ResponseHandler
import com.torvizo.wkcast.http.server.LocalHttpServer
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.tip.TipManager
import com.torvizo.wkcast.util.ChannelUtil
import com.torvizo.wkcast.util.Logger
import com.torvizo.wkcast.util.Miscellaneous
import com.torvizo.wkcast.util.SharedPrefsHelper
import com.torvizo.wkcast.util.SystemUtils
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Registering the bridge in init means the page script can call CASTAPI only after this object
 * exists, and the fragment must already hold its activity for most calls to work.
 */
class JSMaster(private val webView: WebView, private val webViewFragment: WebViewFragment) {

    /**
     * Written on the main thread from onFindVideoTagResult, with false when the page sends null.
     */
    var mPostLocalProxyVideo: Boolean = false
    /**
     * Set only when localProxyPlay casts through the local proxy. A cast failure clears it, and so
     * does the one-time showing of the proxy guide in onCastSuccessImpl.
     */
    var currentFrameHasVideoElement: Boolean = false

    /**
     * Every JavascriptInterface method runs on a WebView background thread, so state changes and
     * UI calls are posted here to the main looper.
     */
    val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    init {

        // The page sees this object as window.CASTAPI, and only the methods marked
        // @JavascriptInterface are callable from it.
        webView.addJavascriptInterface(JSInterface(), "CASTAPI")
    }


    /**
     * Adds the script tag to the page head. The markup is percent-encoded: %7B is {, %3D is = and
     * %3B is ;. The id check on QCAST_JS keeps a second call from adding the script twice.
     */
    fun injectJS() {
        try {
            val url = "javascript:(function()%7Bjavascript%3A(function()%7B" +
                    "script%3Ddocument.createElement('script')%3B" +
                    "script.src%3D'" + getInjectJsAddress() + "'%3B" +
                    "script.setAttribute('id'%2C%20'QCAST_JS')%3B" +
                    "if(!document.getElementById('QCAST_JS'))%7B" +
                    "document.getElementsByTagName('head')%5B0%5D.appendChild(script)" +
                    "%7D" + "%7D)()" + "%7D)()"
            webView.loadUrl(url)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Same injection as injectJS, but it appends to document.body, for pages where the head cannot
     * be used.
     */
    fun injectJSToBody() {
        try {


            val url = "javascript:(function()%7Bjavascript%3A(function()%7B" +
                    "script%3Ddocument.createElement('script')%3B" +
                    "script.src%3D'" + getInjectJsAddress() + "'%3B" +
                    "script.setAttribute('id'%2C%20'QCAST_JS')%3B" +
                    "if(!document.getElementById('QCAST_JS'))%7B" +
                    "document.body.appendChild(script)" +
                    "%7D" + "%7D)()" + "%7D)()"
            webView.loadUrl(url)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Asks the injected script to cast from the current page. The result comes back through the
     * JSInterface callbacks.
     */
    fun castVideoInThisPage() {
        try {
            webView.loadUrl("javascript:(function()%7Bwindow.playVideoInThisPage()%7D)()")
        } catch (ignore: Exception) {
        }

    }


    /**
     * With needCheck false the URL is assumed to be an M3U8 playlist and is downloaded at once.
     * Otherwise a background probe decides between downloading and casting the URL directly. Any
     * exception, including bad header JSON or a missing activity, is reported as a cast failure.
     */
    fun downloadAndCastToTV(url: String, header: String?, needCheck: Boolean) {
        try {
            // A null or empty header string becomes an empty object. For example, {"Referer":"x"}
            // yields one Header("Referer","x") sent with the download.
            val jsonObject = JSONObject(if (header.isNullOrEmpty()) "{}" else header)
            val headers = ArrayList<Header>()
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.getString(key)
                headers.add(Header(key, value))
            }
            // One fixed file name is used, so each download overwrites the previous playlist.
            val tempFile = File(webViewFragment.activity!!.filesDir, "temp.m3u8")

            // Deferred as a lambda so the probe result can decide whether it runs.
            val downloadAndCast = {
                HttpClient.getInstance()
                        .downloadFile(url, headers, null, object : FileResponseHandler(tempFile) {
                            override fun onFailure(statusCode: Int, responseHeaders: Array<Header>?, responseBody: ByteArray?, throwable: Throwable?) {

                                onCastFailureImpl(statusCode.toString(), "play_web_video_failed")
                            }

                            override fun onSuccess(statusCode: Int, responseHeaders: Array<Header>?, file: File) {


                                // The downloaded playlist is served by the local HTTP server, and
                                // the address it returns is what gets cast.
                                castVideoToTV(LocalHttpServer.instance.registerTempM3u8File(file))
                            }
                        })
            }
            if (!needCheck) {
                downloadAndCast.invoke()
                return
            }

            // The callback runs in onPostExecute on the main thread. A non-M3U8 result casts the
            // original URL without downloading.
            TestUrlIsM3u8Task(

                    {
                        if (it) {
                            downloadAndCast.invoke()
                        } else {
                            castVideoToTV(url)
                        }
                    })
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)


        } catch (e: Exception) {
            onCastFailureImpl(e.toString(), "play_web_video_failed")
        }
    }

    /**
     * Runs the content-type check off the main thread and hands the answer back to the block on
     * the main thread.
     */
    private class TestUrlIsM3u8Task(val block: (Boolean) -> Unit) : AsyncTask<String, Void, Boolean>() {
        override fun doInBackground(vararg params: String): Boolean? {
            return CastMediaMetaData.getContentTypeFromUrl(params[0]) == VideoTypeResult.IS_VIDEO_M3U8
        }

        override fun onPostExecute(result: Boolean?) {

            // A null result counts as not M3U8.
            block.invoke(result ?: false)
        }
    }


    /**
     * Builds the Video from the current page URL, title and favicon. If a device is already
     * connected it casts directly; otherwise it opens the device picker first. It returns silently
     * when the fragment has no activity.
     */
    fun castVideoToTV(url: String, header: String = "") {
        if (webViewFragment.activity == null)
            return
        // An empty or null page URL becomes "".
        val pageUrl = if (!TextUtils.isEmpty(webViewFragment.getPageUrl())) webViewFragment.getPageUrl()!! else ""
        val title = webViewFragment.getPageTitle()
        // The page answers later through setFavicon, so the Video below carries whichever favicon
        // the fragment holds at this moment.
        webViewFragment.loadUrl("javascript: window.getFavicon();")
        val video = Video(url, title, null, header, pageUrl,
                webViewFragment.getFavicon(), 0L, null)
        Analytics.onEvent(webViewFragment.activity, "play_web_video")
        if (CastManager.DeviceManager.getInstance().isConnected(webViewFragment.activity!!)) {

            castVideo(video)
        } else {

            connectAndCast(video)
        }
    }

    /**
     * Before API 11 only the android.text clipboard exists. Later versions store a labelled
     * plain-text clip.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun setClipboard(ct: Activity?, url: String) {
        if (ct == null)
            return
        if (Build.VERSION.SDK_INT < 11) {
            val c = ct.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            c.text = url
        } else {
            val c = ct.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            c.setPrimaryClip(ClipData.newPlainText("Cast Url", url))
        }
    }

    /**
     * Casts to the device currently selected in CastManager and returns without action when there
     * is none. The listener sends the outcome to onCastSuccessImpl or onCastFailureImpl.
     */
    fun castVideo(video: Video) {

        if (SystemUtils.isDestroy(webViewFragment.activity!!))
            return
        try {
            // Debug builds copy the cast URL to the clipboard and toast it. Errors here are
            // swallowed so they cannot stop the cast.
            if (CastApplication.getInstance()?.isDebugMode() == true) {
                val castUrl = video.url
                Logger.log("cast url: " + castUrl)
                setClipboard(webViewFragment.activity, castUrl)
                Toast.makeText(webViewFragment.activity, castUrl,
                        Toast.LENGTH_SHORT).show()
            }
        } catch (ignore: Exception) {
        }

        val currentDevice = CastManager.DeviceManager.getInstance().getCurrentDevice() ?: return

        currentDevice.castVideo(webViewFragment.activity!!, video, object : CastListener {
            override fun onCastFailure(v: Media, errorCode: Int) {
                // Clears the local-proxy mark so a later success does not show the proxy guide for
                // this failed attempt.
                currentFrameHasVideoElement = false
                onCastFailureImpl(errorCode.toString(), "play_web_video_failed")
            }

            override fun onCastStart() {

            }

            override fun onCastSuccess() {
                webViewFragment.activity?.let { TipManager.showCastSuccessTip(it) }
                onCastSuccessImpl("play_web_video_succeed")
            }
        }, "play_web_video")

    }

    /**
     * Shows the device picker. The cast happens only if a device is chosen while the fragment is
     * resumed, and dismissing the picker shows the cast button again.
     */
    fun connectAndCast(video: Video) {
        val fragment = DeviceDialogFragment()
        fragment.setOnDeviceSelectedListener(object : DeviceDialogFragment.OnDeviceSelectedListener {
            override fun onDeviceSelected() {
                if (webViewFragment.isResumed) {
                    castVideo(video)
                    val currentDevice = CastManager.DeviceManager.getInstance().getCurrentDevice()
                    // Remote devices also open the progress screen in the ongoing state, while the
                    // phone itself plays in place.
                    if (currentDevice !is PhoneDevice) {
                        PushVideoActivity.startThis(webViewFragment.activity!!, PushVideoActivity.STATUS_ING, null)
                    }
                }
            }
        })
        fragment.setOnDismissListener(object : DeviceDialogFragment.OnDismissListener {
            override fun onDismiss() {
                webViewFragment.showCastButton(true)
            }
        })
        fragment.show(webViewFragment.activity!!.supportFragmentManager, "device")
    }

    /**
     * Reports a successful cast. For a remote device the result screen opens even when the
     * fragment is not resumed. The toast, page message, analytics, remembered page, proxy guide
     * and cast-button state follow only while it is resumed, and the history row and success count
     * only for the phone device.
     */
    private fun onCastSuccessImpl(statKey: String) {
        if (webViewFragment.activity == null)
            return
        val videoPageUrl = webViewFragment.getPageUrl()
        val title = webViewFragment.getPageTitle()
        val currentDevice = CastManager.DeviceManager.getInstance().getCurrentDevice()
        if (currentDevice !is PhoneDevice) {
            PushVideoActivity.startThis(webViewFragment.activity!!, PushVideoActivity.STATUS_SUCCEED,
                    PlayVideoStatus(PushVideoActivity.STATUS_SUCCEED, "", statKey, videoPageUrl, title,
                            webViewFragment.getFavicon()))
        }
        // Everything after this touches the visible page, so a backgrounded fragment skips it.
        if (!webViewFragment.isResumed)
            return
        if (videoPageUrl != null) {
            SharedPrefsHelper.putPreference(webViewFragment.activity!!,
                    "lastvisitvidoepage", videoPageUrl)
            SharedPrefsHelper.putPreference(webViewFragment.activity!!,
                    "lastvisitvideopagetitle", title)
        }
        Toast.makeText(webViewFragment.activity, webViewFragment.getString(R.string.cast_success),
                Toast.LENGTH_SHORT).show()
        replaceVideo(webViewFragment.getString(R.string.cast_success))
        Analytics.onEvent(webViewFragment.activity, statKey)
        // True only when the proxy guide is opened in this call, which keeps the cast button
        // hidden.
        var willTryLocalProxy = false
        val activity = webViewFragment.activity
        // During automatic casting the cast button stays hidden.
        val inAutoCastProcess = activity is BrowserActivity && activity.isInAutoCastProcess()
        if (currentFrameHasVideoElement) {
            // The local proxy help page is shown only once
            val guideShown = SharedPrefsHelper.getPreference(webViewFragment.activity!!,
                    "local_proxy_video_guide", false) as Boolean
            if (!guideShown) {
                NormalBrowserActivity.startThis("http://static1.cast.example/help/baiduyun_help.html", "")
                SharedPrefsHelper.putPreference(webViewFragment.activity!!,
                        "local_proxy_video_guide", true)
                currentFrameHasVideoElement = false
                willTryLocalProxy = true
            }
        }
        // Example: not auto-casting, guide not opened, button enabled gives true; if any one of
        // these fails, the button is hidden.
        webViewFragment.showCastButton(!inAutoCastProcess && !willTryLocalProxy && webViewFragment.isCastButtonEnabled())
        // The cast result page started above records the history row and the count itself
        if (currentDevice !is PhoneDevice) return
        if (!TextUtils.isEmpty(videoPageUrl) && !TextUtils.isEmpty(webViewFragment.getPageTitle())) {
            val castVideoHistory = CastVideoHistory(webViewFragment.getFavicon(),
                    videoPageUrl!!, webViewFragment.getPageTitle(), true, System.currentTimeMillis())
            CastVideoDBHelper.saveVideoHistory(webViewFragment.activity!!, castVideoHistory)
        }
        // Example: a stored count of 4 becomes 5. A missing key starts from 0.
        val pushTime = SharedPrefsHelper.getPreference(webViewFragment.activity!!,
                "PUSH_VIDEO_SUCCESS", 0) as Int
        SharedPrefsHelper.putPreference(webViewFragment.activity!!,
                "PUSH_VIDEO_SUCCESS", pushTime + 1)
    }


    /**
     * Reports a failed cast with the given code. For a remote device the failure screen opens
     * unless ShareEligibility.check passes. The toast, page message, analytics, hiding the cast
     * button and the activity notice run only while the fragment is resumed.
     */
    private fun onCastFailureImpl(errorCode: String, statKey: String) {
        if (webViewFragment.activity == null)
            return
        val currentDevice = CastManager.DeviceManager.getInstance().getCurrentDevice()
        if (currentDevice !is PhoneDevice) {
            if (!ShareEligibility.check(webViewFragment.activity!!)) {
                PushVideoActivity.startThis(webViewFragment.activity!!, PushVideoActivity.STATUS_FAILED,
                        PlayVideoStatus(PushVideoActivity.STATUS_FAILED, errorCode, statKey, "", "", ""))
            }
        }
        if (!webViewFragment.isResumed)
            return
        Toast.makeText(webViewFragment.activity,
                webViewFragment.getString(R.string.cast_failure, errorCode), Toast.LENGTH_SHORT).show()
        replaceVideo(webViewFragment.getString(R.string.cast_failure, errorCode))
        Analytics.onEvent(webViewFragment.activity, statKey)
        webViewFragment.showCastButton(false)
        val activity = webViewFragment.activity
        if (activity is BrowserActivity)
            activity.notifyCastFailure()
    }

    /**
     * Hands a status text to the page function replaceVideoDiv. The text is URL-encoded, and %22
     * in the markup stands for the double quotes around it.
     */
    fun replaceVideo(message: String) {
        val encoded = URLEncoder.encode(message, "UTF-8")
        webView.loadUrl("javascript:(function()%7B" + "replaceVideoDiv(%22" +
                encoded + "%22)" + "%7D)()")

    }


    /**
     * Drops every queued post, so page callbacks that have not run yet are discarded.
     */
    fun stopEveryThing() {
        uiHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Methods that only return values run on the bridge thread and read the fragment directly.
     * Methods that change state post to uiHandler.
     */
    inner class JSInterface {

        @JavascriptInterface
        fun setUrlFilter(filter: String?) {
        }

        @JavascriptInterface
        fun setFavicon(favicon: String) {
            // The favicon value is stored on the main thread, and castVideoToTV reads it from
            // there.
            uiHandler.post { webViewFragment.setFavicon(favicon) }
        }

        @JavascriptInterface
        fun onFindVideoTagResult(hasVideoTag: Boolean?) {
            // A null from the page is stored as false.
            uiHandler.post { mPostLocalProxyVideo = hasVideoTag ?: false }
        }

        @JavascriptInterface
        fun onVideoReady() {
            uiHandler.post {

                val activity = webViewFragment.activity
                if (activity is BrowserActivity) {
                    activity.notifyVideoReady()
                }
                webViewFragment.onVideoReady()
            }
        }

        @JavascriptInterface
        fun onCastVideoStart() {
            uiHandler.post { webViewFragment.onCastVideoStart() }
        }

        @JavascriptInterface
        fun onCastVideoFailure(msg: String?) {
            uiHandler.post {
                onCastFailureImpl(msg ?: "", "play_web_video_failed")
            }
        }

        /**
         * Entry point for a direct video URL from the page. An empty or null src is reported as
         * the failure code "null src".
         */
        @JavascriptInterface
        fun castVideo(src: String?) {
            uiHandler.post {
                if (!TextUtils.isEmpty(src)) {
                    castVideoToTV(src!!)
                } else {
                    onCastFailureImpl("null src", "play_web_video_failed")

                }
            }

        }

        /**
         * Returns "" instead of null, so the page always receives a string.
         */
        @JavascriptInterface
        fun getCookie(): String {
            return webViewFragment.getCookie() ?: ""
        }

        @Throws(JSONException::class)
        @JavascriptInterface
        fun getUserInfo(): String {
            // Needs the fragment's activity; it fails if the fragment is detached.
            return TipManager.getUserInfo(webViewFragment.activity!!)
        }

        @JavascriptInterface
        fun getHostVersion(): Int {
            return Miscellaneous.getVersionCode(webViewFragment.activity)
        }

        @JavascriptInterface
        fun getHostVersionName(): String {
            return Miscellaneous.getVersionName(webViewFragment.activity)
        }

        @JavascriptInterface
        fun getHostChannel(): String {
            return ChannelUtil.getChannel(webViewFragment.activity)
        }

        /**
         * If otherData contains "sureIsM3U8", the probe is skipped and the URL is downloaded as a
         * playlist straight away.
         */
        @JavascriptInterface
        fun downloadAndPlay(url: String?, header: String?, otherData: String?) {
            uiHandler.post {
                if (!TextUtils.isEmpty(url)) {


                    downloadAndCastToTV(url!!, header, otherData == null || !otherData.contains("sureIsM3U8"))
                } else {
                    onCastFailureImpl("null src", "play_web_video_failed")

                }
            }

        }


        /**
         * 播放本地代理视频
         */
        @JavascriptInterface
        fun localProxyPlay(url: String?, header: String?, otherData: String?) {

            // WKRemoteDevice and the phone take the original URL with Base64-encoded header
            // values. Other devices get a local proxy URL, and the screen is kept on while the
            // proxy serves the video. Header JSON that cannot be parsed is reported as "bad
            // header".
            uiHandler.post {
                if (!TextUtils.isEmpty(url)) try {
                    val currentDevice = CastManager.DeviceManager.getInstance().getCurrentDevice()


                    if (currentDevice is WKRemoteDevice || currentDevice is PhoneDevice) {
                        val headerJson = JSONObject(if (header.isNullOrEmpty()) "{}" else header)
                        val iterator = headerJson.keys()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            // NO_WRAP keeps each value on one line. For example, "abc" becomes
                            // "YWJj", and {"Referer":"abc"} is sent as {"Referer":"YWJj"}.
                            val encodeNew = Base64.encodeToString(headerJson.getString(key).toByteArray(), Base64.NO_WRAP)
                            Log.i("ProxyPlay", "key:" + key)
                            headerJson.put(key, encodeNew)
                        }
                        castVideoToTV(url!!, headerJson.toString())

                    } else {
                        // The proxy receives the raw header string, not the encoded form.
                        val proxyUrl = LocalHttpServer.instance.getLocalProxyVideo(url!!, header)
                        currentFrameHasVideoElement = true
                        castVideoToTV(proxyUrl)

                        // The flag stays on this window until something else clears it.
                        webViewFragment.activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                } catch (e: JSONException) {
                    onCastFailureImpl("bad header", "play_web_video_failed")
                }
            }

        }


        /**
         * A null URL is ignored. Otherwise the URL is followed through its redirects, and the
         * final address is cast.
         */
        @JavascriptInterface
        fun castVideoRedirect(url: String?) {
            if (url == null)
                return
            uiHandler.post {

                castVideoRedirectInternal(url, 0)
            }
        }

        /**
         * Requests the URL and reads the address that the response finally came from. Example:
         * with retry 0 the first request runs, and each landing on the named host adds one, up to
         * retry 3, so at most four requests are made before the final address is cast anyway.
         */
        private fun castVideoRedirectInternal(url: String?, retry: Int?) {
            if (url == null || retry == null)
                return

            HttpClient.getInstance().requestUrl(url, object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    uiHandler.post {

                        onCastFailureImpl(e.toString(), "play_redirect_failure")

                    }
                }

                override fun onResponse(call: Call?, response: Response?) {
                    if (response == null)
                        return
                    // The body is never read; only the final request URL matters, and the response
                    // is closed straight away.
                    val responseText = response.request().url().toString()
                    response.close()
                    // Request again while the redirect still ends on the saveitoffline page, at most 3 times
                    if ((responseText.startsWith("https://www.saveitoffline.com") ||
                                    responseText.startsWith("http://www.saveitoffline.com")) && retry < 3) {
                        castVideoRedirectInternal(url, retry + 1)
                    } else {

                        Log.v("JSBridge", "cast: " + responseText)
                        // This is the bridge's own castVideo(String?), which posts to the main
                        // thread, so it can be called from the network callback thread.
                        castVideo(responseText)

                    }
                }
            })
        }

        /**
         * Performs an HTTP request for the page and returns the body by calling the named page
         * function with the Base64 body. Any null argument makes it do nothing, while empty
         * strings fall back to defaults.
         */
        @JavascriptInterface
        fun castJsonP(url: String?, method: String?, body: String?,
                      headerJson: String?, callbackName: String?) {
            if (hasNullString(url, method, body, headerJson, callbackName)) {
                return
            }
            uiHandler.post {
                // Only the page's own origin is asked, as for the page's own requests
                val origin = HttpUrl.parse(url!!)?.resolve("/")
                if (origin == null || origin != HttpUrl.parse(webViewFragment.getPageUrl() ?: "")?.resolve("/")) return@post

                try {
                    val requestBuilder = Request.Builder()
                    // GET is the default, and an explicit method below replaces it.
                    requestBuilder.get()
                    var requestBody: RequestBody? = null
                    if (!TextUtils.isEmpty(body)) {
                        // The body is sent only when it is non-empty.
                        requestBody = RequestBody.create(MediaType.parse(""), body)
                    }

                    if (!TextUtils.isEmpty(method)) {
                        requestBuilder.method(method, requestBody)
                    }
                    if (!TextUtils.isEmpty(headerJson)) {
                        try {
                            val jsonObject = JSONObject(headerJson)
                            val keys = jsonObject.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                requestBuilder.addHeader(key,
                                        jsonObject.getString(key))
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                    requestBuilder.url(url)
                    HttpClient.getInstance().sendRequest(requestBuilder.build(), object : ResponseHandler {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBodyBytes: ByteArray?) {
                            // Failures and empty bodies produce no page callback, so the page gets
                            // no answer in those cases.
                            if (!TextUtils.isEmpty(callbackName) && responseBodyBytes != null) {
                                val encodeToString = Base64.encodeToString(responseBodyBytes, Base64.DEFAULT)
                                webViewFragment.loadUrl("javascript:" + callbackName + "('"
                                        + encodeToString + "')")
                            }
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBodyBytes: ByteArray?, error: Throwable?) {
                            Log.v("JSBridge", "error")
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }

        /**
         * Only null counts; an empty string passes.
         */
        private fun hasNullString(vararg strings: String?): Boolean {
            var result = false
            for (string in strings) {
                if (string == null) {
                    result = true
                    break
                }
            }
            return result
        }
    }

    companion object {

        /**
         * When set and non-empty, replaces the built-in script address used by the injectors.
         */
        var debug_address: String? = null


        /**
         * The default address is a path relative to the page, so it resolves against the current
         * page's host.
         */
        fun getInjectJsAddress(): String {
            if (!TextUtils.isEmpty(debug_address)) {

                return debug_address!!
            } else {
                // The r parameter is the current time in milliseconds, so every injection asks for
                // a different URL and does not reuse an earlier copy from the cache.
                return "/qcast_723895782397917734917578.js?r=" + System.currentTimeMillis()
            }
        }

        /**
         * Matches on the path alone, so any host and any r value are recognised.
         */
        fun isInjectJsAddress(url: String): Boolean {
            return url.contains("/qcast_723895782397917734917578.js")
        }
    }

}
