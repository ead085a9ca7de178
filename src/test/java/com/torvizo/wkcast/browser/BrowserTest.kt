/*
 * Exercises BrowserActivity end to end under Robolectric. The tests cover the address bar's
 * suggestions, engines and history, and casting a page's video to a TV through the device picker.
 * They also cover the JavaScript bridge's requests, downloads, redirects and proxy play, the ad
 * rules, bookmark editing and full-text history search. One backend on BackendServer.PORT and one
 * TV serve the whole class and are stopped after the last test. Each test first waits for the
 * app's start-up fetches and afterwards drops DLNA and AirPlay devices and the current device.
 * Page loads are played by calling the WebView shadow's clients, so checks read lastLoadedUrl
 * rather than rendered content.
 */
package com.torvizo.wkcast.browser

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.torvizo.stubs.backend.BackendServer
import com.torvizo.stubs.tv.StandInTv
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.ad.ADBlockUtils
import com.torvizo.wkcast.ad.PushVideoActivity
import com.torvizo.wkcast.browser.action.HistoryItem
import com.torvizo.wkcast.browser.action.SearchPromptItem
import com.torvizo.wkcast.browser.action.WebSuggestionItem
import com.torvizo.wkcast.browser.bookmark.BookmarkModel
import com.torvizo.wkcast.browser.bookmark.EditBookmarkActivity
import com.torvizo.wkcast.browser.db.DatabaseManager
import com.torvizo.wkcast.browser.db.URLItem
import com.torvizo.wkcast.dbmodel.CastVideoDBHelper
import com.torvizo.wkcast.dbmodel.WkSugarRecord
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.DeviceDialogFragment
import com.torvizo.wkcast.device.discover.ConnectDeviceListener
import com.torvizo.wkcast.device.discover.Device
import com.torvizo.wkcast.device.impl.connectsdk.ConnectDevice
import com.torvizo.wkcast.device.impl.wkremote.WKRemoteDevice
import com.torvizo.wkcast.http.server.LocalHttpServer
import com.torvizo.wkcast.search.SearchEngineUtils
import com.torvizo.wkcast.tip.TipManager
import com.torvizo.wkcast.util.Miscellaneous
import com.torvizo.wkcast.util.SearchHotWordUtils
import com.torvizo.wkcast.util.SharedPrefsHelper
import com.torvizo.wkcast.foundTv
import com.torvizo.wkcast.idleUntil
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.json.JSONArray
import java.io.File
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.time.Duration

/** The browser as the home page's search box opens it, with the stand-in backend and TV; the page's part is played by calling CASTAPI. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    companion object {
        private lateinit var backend: BackendServer
        val tv: StandInTv by lazy { StandInTv(12104, "Stand-in TV").begin() }
        /**
         * The origin every page, search and file URL in these tests is built from.
         */
        val base = "http://127.0.0.1:" + BackendServer.PORT

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // A fixed port, since expected URLs and history queries below include it.
            backend = BackendServer.start(BackendServer.PORT)
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            backend.stop()
            tv.end()
        }
    }

    /**
     * A getter, so each use reads the current application instance.
     */
    private val app get() = CastApplication.getInstance()

    /** The app asked the backend for its config (hot word suffixes), engines and ad rules at start. */
    @Before
    fun awaitStart() = idleUntil("config, engines and ad rules") {
        SharedPrefsHelper.getJsonObject(app, SharedPrefsHelper.SEARCH_HOT_WORDS) != null &&
                SearchEngineUtils.instance.getCurrentEngine(app)?.key == "site" && ADBlockUtils.instance.getAdFliterMap().size == 3
    }

    /** The device store outlives the test's app: the DLNA and AirPlay devices found here go with it. */
    @After
    fun forgetDevices() {
        // Only ConnectDevice entries are removed from the store, and the current device is cleared
        // so the next test starts with none.
        app.discoveryManager.stop()
        val manager = CastManager.DeviceManager.getInstance()
        manager.deviceStore.devices.filter { it is ConnectDevice }.forEach { manager.deviceStore.remove(it) }
        manager.setCurrentDevice(null)
    }

    /** As MainFragment's search box does: an intent for BrowserActivity, no extras. */
    private fun openBrowser() = Robolectric.buildActivity(BrowserActivity::class.java, Intent(app, BrowserActivity::class.java)).setup().get()

    private fun webView(browser: Activity) = browser.findViewById<WebView>(R.id.webview)

    /**
     * The object the browser registered under CASTAPI; tests call its methods as the page script
     * would.
     */
    private fun api(browser: Activity) = shadowOf(webView(browser)).getJavascriptInterface("CASTAPI") as JSMaster.JSInterface

    /** What the WebView reports while it loads url. */
    private fun visit(browser: Activity, url: String, title: String) {
        val web = webView(browser)
        // Started, title, finished: the order of a real load, to which the bar text, history
        // saving and script injection react.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webChromeClient.onReceivedTitle(web, title)
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    /**
     * The suggestion list's items in adapter order.
     */
    private fun tips(browser: Activity) = browser.findViewById<ListView>(R.id.tips_list).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

    @Test
    fun searchBoxOpensTheBrowserThatSearchesOpensUrlsAndKeepsTheHistory() {
        val browser = openBrowser()
        val edit = browser.findViewById<EditText>(R.id.address_edit)
        val action = browser.findViewById<TextView>(R.id.address_action)
        // default suggestions: the hot search key, then hot keys with suffixes; the engines to pick from
        idleUntil("hot words") { tips(browser).size == 9 }
        assertEquals("星际旅行", (tips(browser)[0] as WebSuggestionItem).text)
        val engines = browser.findViewById<LinearLayout>(R.id.llSelectEngine)
        // Two engines, the first selected, matching the "site" engine awaitStart waited for.
        assertEquals(listOf("站内搜索", "标题搜索"), (0 until engines.childCount).map { (engines.getChildAt(it) as TextView).text.toString() })
        assertEquals(listOf(true, false), (0 until engines.childCount).map { engines.getChildAt(it).isSelected })

        // words open the current engine's search
        engines.getChildAt(1).performClick()
        // With text in the bar, the action button's label becomes the search label.
        edit.setText("新闻")
        assertEquals("搜索", action.text.toString())
        action.performClick()
        // The typed words are percent-encoded into the second engine's query, which carries
        // in=title.
        assertEquals("$base/search?in=title&q=%E6%96%B0%E9%97%BB", shadowOf(webView(browser)).lastLoadedUrl)
        // Searching hides the suggestion list.
        assertEquals(View.GONE, browser.findViewById<View>(R.id.tips_list).visibility)
        engines.getChildAt(0).performClick()
        visit(browser, "$base/search?in=title&q=%E6%96%B0%E9%97%BB", "新闻")
        // After the page finishes, the browser loads its injection script, so the last loaded URL
        // is that script and not the page.
        assertTrue(shadowOf(webView(browser)).lastLoadedUrl.contains("QCAST_JS"))
        assertEquals("新闻", edit.text.toString())

        // a followed link is saved with its time; visiting it again counts
        val news = "$base/files/pages/news.html"
        visit(browser, news, "今日新闻")
        // Full-text lookup by the URL without scheme up to "n", which matches news.html but not
        // movies.html or shows.html.
        fun saved() = DatabaseManager.instance.getFTSHistoryItems("127.0.0.1:${BackendServer.PORT}/files/pages/n").firstOrNull()
        // History rows are written asynchronously, so the test waits for the row.
        idleUntil("history row") { saved() != null }
        assertEquals(1, saved()!!.visitCount)
        assertTrue(saved()!!.lastVisitTime > System.currentTimeMillis() - 60000)
        // Another page in between makes the next news visit a separate visit, counted as the
        // second.
        visit(browser, "$base/files/pages/movies.html", "电影")
        visit(browser, news, "今日新闻")
        idleUntil("second visit") { saved()!!.visitCount == 2 }

        // next time: typing shows the search prompt and the history; a history row opens its page
        val again = openBrowser()
        // A new browser reads the same history database, so the first browser's visits appear in
        // its suggestions.
        val againEdit = again.findViewById<EditText>(R.id.address_edit)
        val againAction = again.findViewById<TextView>(R.id.address_action)
        againEdit.setText("127.0.0.1")
        idleUntil("suggestions") { tips(again).any { it is HistoryItem } }
        // The typed text itself comes first, as a search prompt.
        assertEquals("127.0.0.1", (tips(again)[0] as SearchPromptItem).text)
        val list = again.findViewById<ListView>(R.id.tips_list)
        // Clicks the position of the news history row, which loads its URL.
        list.performItemClick(null, tips(again).indexOfFirst { it is HistoryItem && it.url == news }, 0)
        assertEquals(news, shadowOf(webView(again)).lastLoadedUrl)
        // back at the bar, typing brings the suggestions and the engines back; another engine searches
        val againEngines = again.findViewById<View>(R.id.llSelectEngine) as LinearLayout
        // Returns requestFocus's result; refocusing the bar after a page has loaded puts it back
        // into typing mode.
        fun tapBar() = againEdit.clearFocus().let { againEdit.requestFocus() } // the bar, tapped again after the page
        assertTrue(tapBar())
        againEdit.setText("127.0.0.1")
        idleUntil("suggestions again") { tips(again).any { it is HistoryItem } }
        // Typing brings back both the suggestions and the engine row.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(list.visibility, againEngines.visibility))
        againEngines.getChildAt(1).performClick()
        againEdit.setText("新闻")
        // Enter in the bar searches just like the action button.
        againEdit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("$base/search?in=title&q=%E6%96%B0%E9%97%BB", shadowOf(webView(again)).lastLoadedUrl)
        assertEquals(View.GONE, list.visibility)
        againEngines.getChildAt(0).performClick()
        visit(again, news, "今日新闻")
        // back while typing: the bar shows the page's title again, over the page
        assertTrue(tapBar())
        againEdit.setText("电")
        // Back while typing restores the page title and hides the suggestions instead of leaving
        // the page.
        againEdit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("今日新闻", againEdit.text.toString())
        assertEquals(View.GONE, list.visibility)

        // a URL typed without scheme opens with http://; a long press passes the raw text
        tapBar()
        againEdit.setText("127.0.0.1:${BackendServer.PORT}/files/pages/shows.html")
        // URL-like text switches the action label from the search label.
        assertEquals("进入", againAction.text.toString())
        againAction.performClick()
        assertEquals("$base/files/pages/shows.html", shadowOf(webView(again)).lastLoadedUrl)
        againEdit.setText("raw text")
        againAction.performLongClick()
        // A long press loads the text as it is, without completion.
        assertEquals("raw text", shadowOf(webView(again)).lastLoadedUrl)

        // cancelling on an empty bar before any input closes the browser
        val third = openBrowser()
        // An empty bar shows the cancel label before anything is typed.
        assertEquals("取消", third.findViewById<TextView>(R.id.address_action).text.toString())
        third.findViewById<View>(R.id.address_action).performLongClick()
        third.findViewById<View>(R.id.address_action).performClick()
        assertTrue(third.isFinishing)
        // Neither the long press nor the click loaded anything.
        assertNull(shadowOf(webView(third)).lastLoadedUrl)
    }

    private fun tvDevice(): WKRemoteDevice {
        // Touching the lazy TV starts it before discovery restarts, so the fresh scan can find it.
        tv.toString()
        app.discoveryManager.apply { stop(); start() }
        // foundTv returns the TV found as a WKRemoteDevice.
        return foundTv()
    }

    private fun connect(device: Device) {
        // Only onConnected is overridden; it sets the flag that idleUntil polls.
        var connected = false
        device.connect(app, object : ConnectDeviceListener {
            override fun onConnected() { connected = true }
        })
        idleUntil("connected") { connected }
        // Making it current lets casts go straight to it without the picker.
        CastManager.DeviceManager.getInstance().setCurrentDevice(device)
    }

    @Test
    fun pageVideoCastsThroughTheDevicePickedAndShowsTheResultPage() {
        // No current device, so the cast below must open the picker.
        CastManager.DeviceManager.getInstance().setCurrentDevice(null)
        tvDevice()
        val browser = openBrowser()
        val page = "$base/files/pages/movies.html"
        visit(browser, page, "电影")
        // The page reporting a ready video makes the cast button visible once the main looper
        // runs.
        api(browser).onVideoReady()
        shadowOf(Looper.getMainLooper()).idle()
        val castButton = browser.findViewById<View>(R.id.cast_button)
        assertEquals(View.VISIBLE, castButton.visibility)
        castButton.performClick()
        // The cast button runs the page's playVideoInThisPage.
        assertTrue(shadowOf(webView(browser)).lastLoadedUrl.contains("playVideoInThisPage"))

        // the page script finds its video: no device yet, so the picker opens and the cast follows the pick
        api(browser).onCastVideoStart()
        // With no current device, castVideo opens a DeviceDialogFragment tagged "device" and casts
        // once a device is picked.
        api(browser).castVideo("$base/files/live/cctv6.m3u8")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = browser.supportFragmentManager.findFragmentByTag("device") as DeviceDialogFragment
        val list = dialog.view!!.findViewById<ListView>(R.id.device_list)
        fun names() = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // The list fills as discovery finds devices, so the test waits for the TV's name.
        idleUntil("TV listed") { names().contains("Stand-in TV") }
        list.performItemClick(null, names().indexOf("Stand-in TV"), 0)
        val shown = ArrayList<Intent>()
        // nextStartedActivity returns one intent per call, so intents are collected until both
        // result intents have appeared.
        idleUntil("result page") {
            shadowOf(browser).nextStartedActivity?.let { shown.add(it) }
            shown.size == 2
        }
        assertEquals("$base/files/live/cctv6.m3u8", tv.playingUrl)
        // Sorted by STATUS because their start order is not checked; 0 starts the result page and
        // 1 reports the success.
        shown.sortBy { it.getIntExtra(PushVideoActivity.STATUS, -1) }
        assertEquals(listOf(0, 1), shown.map { it.getIntExtra(PushVideoActivity.STATUS, -1) })
        assertEquals(PushVideoActivity::class.java.name, shown[1].component!!.className)
        assertEquals("投屏成功", ShadowToast.getTextOfLatestToast())
        assertTrue(TipManager.isTipShowing(browser))
        // After success the page's video element is replaced through replaceVideoDiv.
        assertTrue(shadowOf(webView(browser)).lastLoadedUrl.contains("replaceVideoDiv"))

        // the result page (singleTop) takes the success: one history row, counted once
        val result = Robolectric.buildActivity(PushVideoActivity::class.java, shown[0]).setup()
        result.newIntent(shown[1])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, SharedPrefsHelper.getPreference(app, "PUSH_VIDEO_SUCCESS", 0))
        assertEquals("电影", CastVideoDBHelper.getVideoHistoryByMD5(app, page)!!.videoTitle)
        assertEquals(1, CastVideoDBHelper.getAllVideoHistory(app)!!.size)

        // the page reports a failure: the failure page and the message in the page
        api(browser).onCastVideoFailure("404")
        shadowOf(Looper.getMainLooper()).idle()
        val failed = shadowOf(browser).nextStartedActivity
        assertEquals(2, failed.getIntExtra(PushVideoActivity.STATUS, -1))
        assertEquals("投屏失败（404）", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, castButton.visibility)
    }

    @Test
    fun bridgeDownloadsM3u8FollowsRedirectsProxiesWithHeadersAndRunsPageRequests() {
        // The TV is connected and made current, so bridge calls cast without the picker.
        connect(tvDevice())
        val browser = openBrowser()
        visit(browser, "$base/files/pages/shows.html", "综艺")
        val api = api(browser)
        // the page's request (before any cast, whose late report would load the page's message), answered to its callback in Base64
        api.castJsonP("$base/api/hotwords", "GET", "", "{\"Accept\":\"application/json\"}", "onHot")
        // The expected body comes from the backend's data file, with a path relative to the
        // working directory.
        val body = File("stubs/data/api/hotwords.json").readBytes()
        idleUntil("JSONP answer") { shadowOf(webView(browser)).lastLoadedUrl.startsWith("javascript:onHot(") }
        // The answer is Base64 with DEFAULT flags (which wrap lines), passed in single quotes to
        // the callback through a javascript: URL.
        assertEquals("javascript:onHot('" + Base64.encodeToString(body, Base64.DEFAULT) + "')", shadowOf(webView(browser)).lastLoadedUrl)
        // a request to another origin (here another port) is not sent
        ServerSocket(0).use { other ->
            api.castJsonP("http://127.0.0.1:${other.localPort}/", "GET", "", "{}", "onOther")
            shadowOf(Looper.getMainLooper()).idle()
            other.soTimeout = 1000
            assertThrows(SocketTimeoutException::class.java) { other.accept() }
        }

        // an m3u8 the page is sure of is downloaded and served by LocalHttpServer; one to check is sniffed first
        // (MediaFileUtil's signatures are blank in the first commit: every URL passes as another video, cast as it is)
        api.downloadAndPlay("$base/files/live/cctv5.m3u8", "{\"Referer\":\"$base\"}", "sureIsM3U8")
        idleUntil("m3u8 from the phone") { tv.playingUrl?.endsWith("/tmp.m3u8") == true }
        assertTrue(File(app.filesDir, "temp.m3u8").readText().startsWith("#EXTM3U"))
        // With no flag the URL is checked first; this .ts is cast at its own URL.
        api.downloadAndPlay("$base/files/live/cctv5.ts", "{}", null)
        idleUntil("ts as it is") { tv.playingUrl == "$base/files/live/cctv5.ts" }

        // a redirect is followed to the video
        api.castVideoRedirect(LocalHttpServer.instance.getRedirectUrl("$base/files/live/hunan.ts"))
        idleUntil("redirected") { tv.playingUrl == "$base/files/live/hunan.ts" }

        // local proxy play on this TV: no header casts with none; a malformed one fails the cast
        api.localProxyPlay("$base/files/live/cctv6.m3u8", null, null)
        idleUntil("played without headers") { tv.playingUrl == "$base/files/live/cctv6.m3u8" }
        // A header string that is not JSON fails the cast with a toast naming the error.
        api.localProxyPlay("$base/files/live/cctv5.ts", "not json", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.showedToast("投屏失败（bad header）"))

        // a TV reached over DLNA plays through the local proxy, with the page's headers
        app.discoveryManager.apply { stop(); start() }
        val store = CastManager.DeviceManager.getInstance().deviceStore
        idleUntil("DLNA found") { store.devices.any { it is ConnectDevice && it.getServiceName() == "DLNA" } }
        connect(store.devices.first { it is ConnectDevice && it.getServiceName() == "DLNA" })
        // A 1000-byte file in cacheDir, served through LocalHttpServer's local video URL.
        val video = File(app.cacheDir, "p.mp4").apply { writeBytes(ByteArray(1000)) }
        // The proxy forwards the Range header, so bytes 0 through 3 make the TV fetch exactly 4
        // bytes.
        api.localProxyPlay(LocalHttpServer.instance.getLocalVideoUrl(video.path), "{\"Range\":\"bytes=0-3\"}", null)
        idleUntil("proxied") { tv.playingUrl?.contains("/localproxy?videoid=") == true && tv.fetchedBytes == 4L }
        // While a proxied video plays, the browser window keeps the screen on.
        idleUntil("screen kept on") { browser.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
    }

    @Test
    fun hotWordsPairAsManyKeysAsThereAreSuffixes() {
        // 4 "pos" and 3 "nopos" words give 6 suffixes for the 8 keys; no hot keys leave the search key alone
        SharedPrefsHelper.putPreference(app, SharedPrefsHelper.SEARCH_HOT_WORDS, "{\"pos\":[\"a\",\"b\",\"c\",\"d\"],\"nopos\":[\"e\",\"f\",\"g\"]}")
        assertEquals(7, SearchHotWordUtils.addKeySuffix(app, "星际", JSONArray(listOf("k1", "k2"))).size)
        // With no hot keys the result is only the search key paired with an empty suffix.
        assertEquals(listOf("星际" to ""), SearchHotWordUtils.addKeySuffix(app, "星际", JSONArray()))
    }

    @Test
    fun adRulesBlockOnTheSitesTheyName() {
        val browser = openBrowser()
        val web = webView(browser)
        val client = shadowOf(web).webViewClient
        // onPageStarted sets the current site, and the ad rules are applied for that site.
        client.onPageStarted(web, "$base/files/pages/news.html", null)
        // A blocked request is answered with an empty body instead of null.
        assertEquals(0, client.shouldInterceptRequest(web, "$base/ads/banner.png")!!.data.available())
        // null lets a resource that matches no rule load normally.
        assertNull(client.shouldInterceptRequest(web, "$base/files/img/icon_blue.png"))
        // The injection script is served locally at its address on the page's origin.
        val script = client.shouldInterceptRequest(web, base + JSMaster.getInjectJsAddress())!!
        assertTrue(script.data.bufferedReader().readText().contains("window.playVideoInThisPage"))
        client.onPageStarted(web, "http://example.test/", null)
        // The same ad path on a site the rules do not name passes.
        assertNull(client.shouldInterceptRequest(web, "http://example.test/ads/banner.png"))
    }

    @Test
    fun editBookmarkChecksTheFieldsAndSavesUnderTheNewUrl() {
        val old = "$base/files/pages/news.html"
        // Bookmarks are keyed by the MD5 of their URL, and the editor receives that key.
        BookmarkModel().apply { title = "新闻"; url = old; urlMd5 = Miscellaneous.string2md5(old) }.save()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EditBookmarkActivity.startThis(host, "新闻", old, Miscellaneous.string2md5(old))
        // The editor is started for a result, so its intent is read from the host's result
        // requests.
        val started = shadowOf(host).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(EditBookmarkActivity::class.java, started.intent).setup().get()
        val name = edit.findViewById<EditText>(R.id.bookmark_name)
        val url = edit.findViewById<EditText>(R.id.bookmark_url)
        assertEquals("新闻" to old, name.text.toString() to url.text.toString())
        // An empty name is refused with a toast and nothing is saved.
        name.setText("")
        edit.findViewById<View>(R.id.save).performClick()
        assertEquals("书签名称不能为空", ShadowToast.getTextOfLatestToast())
        name.setText("体育")
        // The clear button empties the URL field, which is refused in turn.
        edit.findViewById<View>(R.id.del_bookmark_url).performClick()
        edit.findViewById<View>(R.id.save).performClick()
        assertEquals("书签网址不能为空", ShadowToast.getTextOfLatestToast())
        val sports = "$base/files/pages/sports.html"
        url.setText(sports)
        edit.findViewById<View>(R.id.save).performClick()
        // A valid save returns result code 100 and finishes the editor.
        assertEquals(100, shadowOf(edit).resultCode)
        assertTrue(edit.isFinishing)
        // Only one bookmark is keyed by the new URL's MD5, holding the new title and URL.
        val saved = WkSugarRecord.find(BookmarkModel::class.java, "URL_MD5 = ?", Miscellaneous.string2md5(sports))
        assertEquals(listOf("体育" to sports), saved.map { it.title to it.url })
    }

    @Test
    fun historyIsFoundByItsIndexWords() {
        val db = DatabaseManager.instance
        db.insertHistoryAsync(URLItem("http://www.news.example.com/video/1", "视频", 0, 0, 1L))
        // Indexing runs asynchronously, so the test waits for the first match.
        idleUntil("indexed") { db.getFTSHistoryItems("exam").isNotEmpty() }
        assertEquals(1, db.getFTSHistoryItems("vid").size)
        assertEquals(1, db.getFTSHistoryItems("news.ex").size)
        // "com" matches nothing though the URL contains it, while the other queries each find the
        // row, so a query does not match any substring of the URL.
        assertTrue(db.getFTSHistoryItems("com").isEmpty())
    }
}
