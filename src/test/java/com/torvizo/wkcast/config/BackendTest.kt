/*
 * Runs the app's config loading, API requests and response parsing against a BackendServer started
 * on a free port before each test, with ApiClient.baseUrl pointed at it and set back to null
 * afterwards. The first test checks that ConfigClient reads the backend's values, keeps them in
 * shared preferences when the backend is unreachable, and falls back to defaults once the
 * preferences are cleared. The second fires five ApiClient requests plus search-engine and
 * ad-block setup, waits for all of them, then feeds the JSON into the parsers the screens use. The
 * third checks that a 404, a non-JSON body and a refused connection each reach onFailure on the
 * main looper.
 */
package com.torvizo.wkcast.config

import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.torvizo.stubs.backend.BackendServer
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.ad.ADBlockUtils
import com.torvizo.wkcast.dbmodel.BannerModel
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler
import com.torvizo.wkcast.closeHomes
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.startHome
import com.torvizo.wkcast.live.LiveClassify
import com.torvizo.wkcast.maintab.TabBallGroup
import com.torvizo.wkcast.search.SearchEngineUtils
import com.torvizo.wkcast.util.SharedPrefsHelper
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.net.ServerSocket

/** The app against the stand-in backend: config, each request and its parsing, failures. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private lateinit var backend: BackendServer
    private val app get() = CastApplication.getInstance()

    @Before
    fun startBackend() {
        // Port 0 lets the server pick any free port, so the base URL is read back from the server
        // rather than assumed.
        backend = BackendServer.start(0)
        ApiClient.baseUrl = backend.baseUrl()
    }

    @After
    fun tearDown() {
        // Homes are closed before the backend stops so no open activity is left talking to a
        // stopped server.
        closeHomes()
        backend.stop()
        // Resetting to null keeps a later test from inheriting this server's address.
        ApiClient.baseUrl = null
    }

    @Test
    fun configComesFromTheBackendAndStaysCachedWhenItIsDown() {
        // A cached answer that hid the live tab, then the backend's (live switch 0) shows it again.
        SharedPrefsHelper.putPreference(app, SharedPrefsHelper.LIVE_SWITCH, 1)
        // load returns before the network answer, so right after it the value still comes from the
        // cached preference of 1, not from the backend.
        ConfigClient.load(app)
        assertEquals(1, ConfigClient.liveSwitch.value())
        // idleUntil runs the main looper until the condition holds; scoreDialogShowTime reaching 5
        // shows the backend's answer has been applied.
        idleUntil("config") { ConfigClient.scoreDialogShowTime.value() == 5 }
        val tabs = startHome().get().findViewById<TabBallGroup>(R.id.main_tabs)
        // The home is started only after the answer was applied, so its tab count reflects the
        // backend's switch rather than the cached one.
        assertEquals(3, tabs.childCount)
        assertEquals("wkcast://,market://", ConfigClient.urlScheme.value())
        assertEquals(arrayListOf("all"), ConfigClient.cdjmSwitchChannels)
        assertTrue(ConfigClient.cdjmSwitch.isOpen())
        // The share URL is built on the current base URL, so it follows whichever port the server
        // got.
        assertEquals(backend.baseUrl() + "/share/bookmarks/", ConfigClient.shareBookmarkUrl.value())
        assertTrue(SharedPrefsHelper.getJsonObject(app, SharedPrefsHelper.SEARCH_HOT_WORDS)!!.has("nopos"))

        // Backend down: the cached answer stays; with nothing cached, the defaults.
        backend.stop()
        ConfigClient.load(app)
        // With the server stopped the request fails off the main thread; twenty rounds of idling
        // with 10 ms sleeps, about 200 ms, give that failure time to reach the main looper before
        // the cached values are checked.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertEquals(5, ConfigClient.scoreDialogShowTime.value())
        assertEquals(arrayListOf("all"), ConfigClient.cdjmSwitchChannels)
        // Clearing the "preference" file removes the cached answer, so the next failed load has
        // only the defaults to use.
        app.getSharedPreferences("preference", 0).edit().clear().commit()
        ConfigClient.load(app)
        // No waiting is needed here: with nothing cached the defaults are in place as soon as load
        // returns.
        assertEquals(3, ConfigClient.scoreDialogShowTime.value())
        assertEquals("", ConfigClient.urlScheme.value())
        assertTrue(ConfigClient.cdjmSwitchChannels.isEmpty())
    }

    @Test
    fun eachRequestIsAnsweredInTheShapesTheParsersRead() {
        val answers = HashMap<String, JSONObject>()
        // Each handler files its response under a name, so the checks below can pick answers
        // whatever order the five requests finish in; response!! makes a null body fail inside the
        // callback.
        fun keep(name: String) = object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                answers[name] = response!!
            }
        }
        ApiClient.requestWebsite(keep("website"))
        ApiClient.getLiveData(keep("live"))
        ApiClient.getCurrentShow(keep("current"))
        ApiClient.getLiveSource("cctv1", keep("source"))
        ApiClient.requestShareSign(JSONObject().put("list", JSONArray().put(JSONObject().put("title", "新闻"))), keep("sign"))
        SearchEngineUtils.instance.init(app)
        ADBlockUtils.instance.initWith()
        // The three conditions are waited on together because search engines and ad filters load
        // through their own requests, apart from the five named answers.
        idleUntil("answers") { answers.size == 5 && ADBlockUtils.instance.getAdFliterMap().size == 3 && SearchEngineUtils.instance.getCurrentEngine(app) != null }

        assertEquals(listOf("site", "title"), SearchEngineUtils.instance.getSearchEngineList().map { it.key })
        assertEquals(listOf("/ads/", "banner_ad", "popup.js"), ADBlockUtils.instance.getAdFliterMap()["127.0.0.1"])
        // A host listed with no rules maps to an empty list, not to null.
        assertEquals(emptyList<String>(), ADBlockUtils.instance.getAdFliterMap()["example.com"]) // a site with no rules

        val home = answers["website"]!!.getJSONObject("data")
        val banners = home.getJSONArray("banner")
        // Every banner in the answer must pass the same checkRight the home screen's model
        // applies.
        assertTrue((0 until banners.length()).all { BannerModel(banners.getJSONObject(it)).checkRight() })
        val routers = home.getJSONArray("website").let { w -> (0 until w.length()).map { w.getJSONObject(it).getString("router") } }
        assertTrue(routers.containsAll(listOf("/page/localimage", "/page/localmusic")))
        // Browser routers carry the target URL passed through Uri.encode, so the expected prefix
        // is built the same way from the server's base URL.
        assertTrue(routers.any { it.startsWith("/page/normalbrowser?targetUrl=" + Uri.encode(backend.baseUrl()) + "/files/pages/") })
        assertEquals(2, home.getJSONArray("video").length())

        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val live = answers["live"]!!.getJSONArray("data")
        // Each LiveClassify is built from one array element together with its index and an
        // activity for context.
        val classifies = (0 until live.length()).map { LiveClassify(it, activity, live.getJSONObject(it)) }
        assertEquals(listOf("央视", "卫视", "地方"), classifies.map { it.classifyName })
        assertTrue(classifies.all { it.checkRight() })
        assertEquals(4, classifies[0].liveModelList.size)
        assertEquals("新闻联播", answers["current"]!!.getJSONArray("data").getJSONObject(0).getString("name"))
        val source = answers["source"]!!.getJSONObject("data").getJSONArray("source").getJSONObject(0).getString("url")
        // The source URL is fetched for real through the app's shared OkHttp client; a playlist
        // body starts with #EXTM3U.
        assertTrue(HttpClient.client.newCall(Request.Builder().url(source).build()).execute().body()!!.string().startsWith("#EXTM3U"))

        val sign = answers["sign"]!!.getJSONObject("data").getString("sign")
        // The sign returned by the share request is the last path segment of the bookmark page,
        // and that page must contain the title sent in the request.
        val page = HttpClient.client.newCall(Request.Builder().url(backend.baseUrl() + "/share/bookmarks/" + sign).build()).execute()
        assertTrue(page.body()!!.string().contains("新闻"))
    }

    @Test
    fun failuresReachOnFailureOnTheMainThread() {
        val failures = ArrayList<String>()
        fun expectFailure(name: String) = object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                failures.add("$name answered")
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
                // Each failure records status code, exception class and whether it ran on the main
                // looper, so one string per request captures all three.
                failures.add("$name $statusCode ${throwable!!.javaClass.simpleName} ${Looper.myLooper() == Looper.getMainLooper()}")
            }
        }
        HttpClient.getInstance().requestUrl(backend.baseUrl() + "/api/nothing", expectFailure("missing"))
        HttpClient.getInstance().requestUrl(backend.baseUrl() + "/files/pages/news.html", expectFailure("html"))
        // Opening a ServerSocket on port 0 and closing it at once gives a port with nothing
        // listening, so the request is refused; the expected status is 0 because no HTTP response
        // ever arrives.
        ApiClient.baseUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        ApiClient.requestWebsite(expectFailure("refused"))
        idleUntil("failures") { failures.size == 3 }
        // Compared as a set because the three requests can fail in any order; the HTML page
        // answers 200 and only fails when parsed as JSON.
        assertEquals(setOf("missing 404 IOException true", "html 200 JSONException true", "refused 0 ConnectException true"),
                failures.toSet())
    }
}
