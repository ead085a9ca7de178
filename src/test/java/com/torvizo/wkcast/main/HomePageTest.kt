/*
 * Checks MainActivity's home screen on a 360 by 640 dp screen: which rows its list shows, how they
 * come from the backend's website answer or from the copy kept in the "website_data" preference,
 * and what taps, scrolling, resumes and history storage do. Most tests avoid a live backend by
 * caching the page text from stubs/data/api/website.json with its placeholders filled and pointing
 * ApiClient at NO_BACKEND; others start the BackendServer or a small JDK HttpServer answering
 * /api/website. tearDown closes the homes, stops any backend and clears the base URL so no state
 * carries into the next test.
 */
package com.torvizo.wkcast.main

import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.torvizo.stubs.backend.BackendServer
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.activity.NormalBrowserActivity
import com.torvizo.wkcast.ad.GdtNativeAd2Dialog
import com.torvizo.wkcast.browser.BrowserActivity
import com.torvizo.wkcast.cacheConfig
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.dbmodel.LiveDBHelper
import com.torvizo.wkcast.dbmodel.WebsiteDBHelper
import com.torvizo.wkcast.live.LiveModel
import com.torvizo.wkcast.net.NetModel
import com.torvizo.wkcast.net.ViewType
import com.torvizo.wkcast.util.SharedPrefsHelper
import com.torvizo.wkcast.widget.BannerViewPager
import com.torvizo.wkcast.NO_BACKEND
import com.torvizo.wkcast.closeHomes
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.startBackend
import com.torvizo.wkcast.startHome
import com.torvizo.wkcast.texts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class HomePageTest {
    /**
     * Nullable because only some tests start a backend.
     */
    private var backend: BackendServer? = null
    private val app get() = CastApplication.getInstance()

    @After
    fun tearDown() {
        closeHomes()
        backend?.stop()
        ApiClient.baseUrl = null
    }

    /**
     * Both placeholders are filled: {base} with the URL and {base_encoded} with its Uri.encode
     * form, matching how routers embed a target URL.
     */
    private fun website() = File("stubs/data/api/website.json").readText().replace("{base}", NO_BACKEND)
            .replace("{base_encoded}", Uri.encode(NO_BACKEND))

    private fun cachePage(json: String = website()) {
        // A base URL the test already set is kept; NO_BACKEND is used only when none is set.
        ApiClient.baseUrl = ApiClient.baseUrl ?: NO_BACKEND
        SharedPrefsHelper.putPreference(app, "website_data", json)
    }

    private fun list(home: ActivityController<MainActivity>) = home.get().findViewById<ListView>(R.id.fragment_main_listview)

    /**
     * The row view types in adapter order give the layout as a list to compare.
     */
    private fun rowTypes(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItemViewType(it) }

    @Test
    fun homeShowsTheBackendsRowsThenTheCachedPageAtOnce() {
        backend = startBackend()
        val list = list(startHome())
        idleUntil("home rows") { list.visibility == View.VISIBLE }
        assertEquals(listOf(ViewType.header(), ViewType.net(), ViewType.live(), ViewType.title(), ViewType.videoH(),
                ViewType.videoH(), ViewType.title(), ViewType.video()), rowTypes(list))
        val shown = texts(list)
        assertTrue(shown.containsAll(listOf("新闻", "综艺", "CCTV-1 综合", "北京新闻", "热门电影", "星际旅行", "热播", "2小时", "综艺节目", "运动达人")))
        // One dot in the site pager: the answer's sites fit on a single page.
        assertEquals(1, list.findViewById<LinearLayout>(R.id.net_layout_point).childCount)
        // the next start, with the backend gone, shows the page it kept
        backend!!.stop()
        ApiClient.baseUrl = NO_BACKEND
        val again = list(startHome())
        assertEquals(View.VISIBLE, again.visibility)
        // The kept page shows at once on start, with no idling, and must render the same texts as
        // the live one.
        assertEquals(shown, texts(again))
    }

    @Test
    fun aBackendAnswerAfterTheCachedPageRebindsTheWebsiteTiles() {
        // the page kept from before had another name and router on the 新闻 tile; the backend answers once it shows,
        // without the fourth live channel
        cachePage(JSONObject(website()).apply {
            getJSONObject("data").getJSONArray("website").getJSONObject(2).put("name", "旧闻").put("router", "/page/localmusic")
        }.toString())
        // The latch holds the handler until the test has checked the cached page, forcing the
        // order cached page first, answer second.
        val answer = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        slow.createContext("/api/website") { exchange ->
            answer.await()
            // The live answer drops the fourth entry of often, so that channel leaves the live
            // row.
            val body = JSONObject(website()).apply { getJSONObject("data").getJSONArray("often").remove(3) }.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        slow.start()
        try {
            ApiClient.baseUrl = "http://127.0.0.1:${slow.address.port}"
            val home = startHome()
            val list = list(home)
            // Checked straight after start and before the latch opens, so only the cached page can
            // be showing.
            assertTrue(texts(list).contains("旧闻"))
            answer.countDown()
            idleUntil("the backend's tiles") { texts(list).contains("新闻") }
            assertFalse(texts(list).contains("北京新闻"))
            // net_item2 is the third tile, the one renamed in the cached page; after rebinding its
            // click must carry the backend's title.
            list.findViewById<View>(R.id.net_item2).performClick()
            assertEquals("新闻", shadowOf(home.get()).nextStartedActivity.getStringExtra(NormalBrowserActivity.KEY_TITLE))
        } finally {
            // Counting down again frees a handler still blocked if an assertion failed before the
            // first countDown, so stop(0) is not held up.
            answer.countDown()
            slow.stop(0)
        }
    }

    @Test
    fun rowsFollowTheirRules() {
        // Site 12 has an empty router, which leaves it out of the tiles.
        val sites = JSONArray((1..12).map { JSONObject().put("name", "site$it").put("icon", "").put("router", if (it == 12) "" else "/page/s$it") })
        val video = { name: String, router: String -> JSONObject().put("name", name).put("cover", "c").put("router", router) }
        // The group has an empty type and one inner row of two videos, the second with an empty
        // router.
        val group = JSONObject().put("type", "").put("data", JSONArray().put(JSONArray().put(video("v1", "/r")).put(video("bad", ""))))
        cachePage(JSONObject().put("data", JSONObject().put("website", sites)
                .put("often", JSONArray().put(JSONObject().put("id", "cctv1").put("name", "CCTV-1")))
                .put("video", JSONArray().put(group))).toString())
        cacheConfig(SharedPrefsHelper.LIVE_SWITCH to 1)
        val list = list(startHome())
        // 11 valid sites make two pages of dots; switch 1 leaves the live row out; no showtype: 2 a row
        assertEquals(listOf(ViewType.net(), ViewType.title(), ViewType.videoH()), rowTypes(list))
        assertEquals(2, list.findViewById<LinearLayout>(R.id.net_layout_point).childCount)
        // With an empty group type the title text is hidden.
        assertEquals(View.GONE, list.findViewById<View>(R.id.title).visibility)
        // The slot for the video without a router stays INVISIBLE rather than GONE, so it still
        // takes up its space.
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.video_item_h1).visibility)
        // the first page's holder, reused for the one-site second page, shows that site alone
        val pages = list.findViewById<RecyclerView>(R.id.net_recyclerview)
        val holder = pages.getChildViewHolder(pages.getChildAt(0))
        // bindViewHolder is called directly to force the reuse of page 0's holder for page 1.
        pages.adapter!!.bindViewHolder(holder, 1)
        assertEquals(listOf("site11"), texts(holder.itemView))
    }

    @Test
    fun anErrorBodyShowsTheErrorViewAndIsNotKept() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/website") { exchange ->
            val body = """{"code":500,"msg":"busy"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            ApiClient.baseUrl = "http://127.0.0.1:${server.address.port}"
            val activity = startHome().get()
            idleUntil("error view") { activity.findViewById<View>(R.id.network_error).visibility == View.VISIBLE }
            // Nothing is stored under website_data, so an error answer creates no cached page.
            assertNull(SharedPrefsHelper.getJsonObject(app, "website_data"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun errorViewRetriesOnceTheBackendIsUp() {
        ApiClient.baseUrl = NO_BACKEND
        val activity = startHome().get()
        val error = activity.findViewById<View>(R.id.network_error)
        idleUntil("error view") { error.visibility == View.VISIBLE }
        backend = startBackend()
        // The backend starts only after the error view is up, so the tap on the retry text has to
        // fetch again.
        activity.findViewById<View>(R.id.empty_base_text_sub).performClick()
        val list = activity.findViewById<ListView>(R.id.fragment_main_listview)
        idleUntil("home rows") { list.visibility == View.VISIBLE }
        assertEquals(View.GONE, error.visibility)
        // 8 rows, the same layout as the first test.
        assertEquals(8, list.adapter.count)
    }

    @Test
    fun tilesOpenTheirRoutersPageAndWebsitesGoToTheHistory() {
        cachePage()
        val activity = startHome().get()
        val list = activity.findViewById<ListView>(R.id.fragment_main_listview)
        // The banner's first page is clicked; the started intent carries the title and is then
        // used to build the browser activity whose loaded URL is checked.
        list.findViewById<BannerViewPager>(R.id.binner_main).getChildAt(0).performClick()
        val banner = shadowOf(activity).nextStartedActivity
        assertEquals(NormalBrowserActivity::class.java.name, banner.component!!.className)
        assertEquals("今日新闻", banner.getStringExtra(NormalBrowserActivity.KEY_TITLE))
        val page = Robolectric.buildActivity(NormalBrowserActivity::class.java, banner).setup().get()
        assertEquals("$NO_BACKEND/files/pages/news.html", shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        list.findViewById<View>(R.id.video_item_h0).performClick()
        assertEquals("星际旅行", shadowOf(activity).nextStartedActivity.getStringExtra(NormalBrowserActivity.KEY_TITLE))
        // Two clicks on the same tile give one history row with a play count of 2.
        repeat(2) { list.findViewById<View>(R.id.net_item2).performClick() }
        assertEquals("新闻", shadowOf(activity).nextStartedActivity.getStringExtra(NormalBrowserActivity.KEY_TITLE))
        val history = WebsiteDBHelper.getWebsiteHistoryTop9(app)!!
        assertEquals(listOf("新闻" to 2), history.map { it.netName to it.playerCount })
    }

    @Test
    fun searchBoxesOpenTheBrowserAndSearchDeviceTheDeviceDialog() {
        cachePage()
        val activity = startHome().get()
        val copy = activity.findViewById<View>(R.id.edit_text_layout_copy)
        activity.findViewById<View>(R.id.edit_text_bg).performClick()
        assertEquals(BrowserActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Scrolling down 400 px shows the copy of the search box, and scrolling back to 0 hides it
        // again.
        activity.findViewById<View>(R.id.svMain).scrollTo(0, 400)
        assertEquals(View.VISIBLE, copy.visibility)
        activity.findViewById<View>(R.id.edit_text_bg_copy).performClick()
        assertEquals(BrowserActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.svMain).scrollTo(0, 0)
        assertEquals(View.GONE, copy.visibility)
        activity.findViewById<View>(R.id.search_device).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("device_dialog"))
    }

    @Test
    fun resumeShowsOnePopupInOrderAndTheFloatAd() {
        cachePage()
        backend = startBackend()
        cacheConfig(SharedPrefsHelper.INTERSTITIAL_AD_MAIN_PAGE_ON to 1, SharedPrefsHelper.INTERSTITIAL_AD_AFTER_PUSHVIDEO_ON to 1)
        // With both interstitial switches on and a push count of 6 set before start, later resumes
        // bring the second interstitial and then the score dialog.
        SharedPrefsHelper.putPreference(app, "PUSH_VIDEO_SUCCESS", 6)
        val home = startHome()
        val fm = home.get().supportFragmentManager
        // popup waits until a dialog with the tag is added, since popups appear only after the
        // main looper runs.
        fun popup(tag: String): android.support.v4.app.DialogFragment? {
            idleUntil(tag) { fm.findFragmentByTag(tag) != null }
            return fm.findFragmentByTag(tag) as android.support.v4.app.DialogFragment?
        }
        fun title(dialog: android.support.v4.app.DialogFragment) = dialog.view!!.findViewById<TextView>(R.id.ad_title).text
        // Dismissing, then pausing and resuming the activity makes it check for the next popup;
        // each resume shows one.
        fun resumeAgain(after: android.support.v4.app.DialogFragment) {
            after.dismissAllowingStateLoss()
            shadowOf(Looper.getMainLooper()).idle()
            home.pause().resume()
        }
        val main = popup("gdt")!!
        assertEquals("Ad gdt-main-interstitial", title(main))
        assertNull(fm.findFragmentByTag("score_dialog"))
        // Switching the main interstitial off before the next resume lets the next popup in order
        // appear.
        cacheConfig(SharedPrefsHelper.INTERSTITIAL_AD_MAIN_PAGE_ON to 0)
        resumeAgain(main)
        assertEquals("Ad gdt-second-interstitial", title(popup("gdt")!!))
        cacheConfig(SharedPrefsHelper.INTERSTITIAL_AD_AFTER_PUSHVIDEO_ON to 0)
        resumeAgain(popup("gdt")!!)
        val score = popup("score_dialog")!!
        // Showing the score dialog sets SHOW_SCORE_DIALOG, so it is not shown again on the next
        // resume.
        assertEquals(true, SharedPrefsHelper.getPreference(app, "SHOW_SCORE_DIALOG", false))
        resumeAgain(score)
        assertTrue(popup("GdtNativeAd2Dialog") is GdtNativeAd2Dialog)
        assertNull(fm.findFragmentByTag("score_dialog"))
        // the float ad shows and reports its tap
        val floatAd = home.get().findViewById<View>(R.id.float_ad)
        assertEquals(View.VISIBLE, floatAd.visibility)
        floatAd.performClick()
        // The events are read back from the log under the tag Analytics.
        val events = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        assertTrue(events.containsAll(listOf("float_ad_show2", "float_ad_click2", "self_ad_click: float_ad")))
    }

    @Test
    fun liveHistoryRebuildsTheHomeLiveRow() {
        cachePage()
        val activity = startHome().get()
        // Saving a live history entry is enough to rebuild the row; idling runs that update.
        LiveDBHelper.saveLiveHistory(activity, LiveModel("浙江卫视", "", "u", "", "zhejiang"))
        shadowOf(Looper.getMainLooper()).idle()
        val row = activity.findViewById<View>(R.id.layout_live_item0)
        // The played channel comes first, followed by the cached page's channels, four items in
        // all.
        assertEquals(listOf("浙江卫视", "CCTV-1 综合", "CCTV-5 体育", "湖南卫视"), texts(row.parent as View))
    }

    @Test
    fun liveHistoryKeepsTheFourPlayedMost() {
        // Channel i is saved i times, giving play counts 1 to 5; the top four in descending count
        // leave out id1.
        for (i in 1..5) repeat(i) { LiveDBHelper.saveLiveHistory(app, LiveModel("live$i", "", "u$i", "", "id$i")) }
        assertEquals(listOf("id5" to 5, "id4" to 4, "id3" to 3, "id2" to 2), LiveDBHelper.getLiveHistoryTop4(app)!!.map { it.liveId to it.playerCount })
    }

    @Test
    fun historyStoresSaveNoEntryWithoutItsKey() {
        // An empty router or an empty live id is refused, and neither table gains a row.
        assertFalse(WebsiteDBHelper.saveWebsiteHistory(app, NetModel("no router", "", "")))
        assertFalse(LiveDBHelper.saveLiveHistory(app, LiveModel("no id", "", "u", "", "")))
        assertEquals(0, WebsiteDBHelper.getWebsiteHistoryTop9(app)!!.size + LiveDBHelper.getLiveHistoryTop4(app)!!.size)
    }
}
