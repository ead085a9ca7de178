/*
 * Tests VideoRecmdAdActivity, a page that shows a native ad and recommended videos and then the
 * cast result. Before each test a local backend starts and ApiClient is pointed at it. The ad
 * config is read from its /api/adconfig and handed to AdConfigManager, and a native ad is loaded
 * and awaited, so every page built afterwards finds both ready. After each test the backend stops
 * and baseUrl is cleared. Cast results reach the page as PlayVideoStatus posts on SharedHolder,
 * not as intents.
 */
package com.torvizo.wkcast.ad

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.torvizo.stubs.backend.BackendServer
import com.torvizo.wkcast.R
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.dbmodel.CastVideoDBHelper
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.tip.TipManager
import com.torvizo.wkcast.util.SharedPrefsHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoRecmdAdActivityTest {
    /**
     * Set before each test and stopped after it.
     */
    private lateinit var backend: BackendServer

    /** The ad config (recommended videos) and the page's ad loaded from the stand-in backend, then the page. */
    @Before
    fun start() {
        // Port 0 lets the server take a free port; baseUrl() then gives the address every later
        // request uses.
        backend = BackendServer.start(0)
        ApiClient.baseUrl = backend.baseUrl()
        // The config is fetched synchronously over HTTP, so it is in place before the ad loads and
        // the page is built.
        AdConfigManager.getInstance().onConfig(JSONObject(URL(backend.baseUrl() + "/api/adconfig").readText()))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A throwaway host activity loads the ad; the page later reads it from AdCallbacks under
        // the same id.
        NativeAdLoader.loadAd(host, NativeAdLoader.getAdId())
        idleUntil("ad loaded") { AdCallbacks.loadedAd(NativeAdLoader.getAdId()) != null }
    }

    @After
    fun stop() {
        backend.stop()
        ApiClient.baseUrl = null
    }

    /**
     * setup() takes the page through create, start and resume before it is returned.
     */
    private fun page() = Robolectric.buildActivity(VideoRecmdAdActivity::class.java).setup().get()

    private fun VideoRecmdAdActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun VideoRecmdAdActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsTheAdAndVideosThenTheSuccessAndFinishesWithTheTipShowing() {
        val page = page()
        assertEquals("Live TV" to "Open", page.text(R.id.ad_native_large_title) to page.text(R.id.ad_native_large_btn))
        // The video titles are found by resource name through getViewId, for indices 0 to 2.
        assertEquals(listOf("电影推荐", "体育集锦", "综艺热播"), (0..2).map { page.text(page.getViewId("recmd_video_title$it")) })
        page.findViewById<View>(R.id.ad_native_large_btn).performClick()
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("tp_native_ad_click") })
        // The tip is shown before the success so the check below can see that the success hides
        // it.
        TipManager.showCastSuccessTip(page)
        // Read before the success so the increment below is exact.
        val pushes = SharedPrefsHelper.getPreference(page, "PUSH_VIDEO_SUCCESS", 0) as Int
        SharedHolder.getInstance().post(PlayVideoStatus(PushVideoActivity.STATUS_SUCCEED, "", "play_web_video_succeed",
                "http://127.0.0.1/r.html", "Recommended", "http://127.0.0.1/r.png"))
        // The success layout, the counter and the history row must all follow from one posted
        // status.
        assertTrue(page.shown(R.id.tp_layout_succeed))
        assertFalse(TipManager.isTipShowing(page)) // the success hides the tip
        assertEquals(pushes + 1, SharedPrefsHelper.getPreference(page, "PUSH_VIDEO_SUCCESS", 0))
        assertEquals("Recommended", CastVideoDBHelper.getVideoHistoryByMD5(page, "http://127.0.0.1/r.html")!!.videoTitle)
        // The tip shown again, the page must finish by itself within 5 seconds of main-looper time
        // after a success.
        TipManager.showCastSuccessTip(page)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(page.isFinishing)
    }

    @Test
    fun failureShowsTheErrorAndRefreshClosesThePage() {
        val page = page()
        // A failure with code 404, posted the same way as a success.
        SharedHolder.getInstance().post(PlayVideoStatus(PushVideoActivity.STATUS_FAILED, "404", "play_web_video_failed", "", "", ""))
        assertTrue(page.shown(R.id.tp_layout_error))
        assertEquals("投屏失败：404", page.text(R.id.tp_msg_error))
        // The failed button stores refresh_device as true and finishes the page.
        page.findViewById<View>(R.id.tp_status_failed_btn).performClick()
        assertEquals(true, SharedPrefsHelper.getPreference(page, "refresh_device", false))
        assertTrue(page.isFinishing)
    }

    @Test
    fun aRecommendedVideoOpensItsPage() {
        val page = page()
        // The second recommended video opens its page and closes this one; the expected URL is
        // built from the backend's base URL because the videos came from its ad config.
        page.findViewById<View>(R.id.recmd_video1).performClick()
        assertTrue(page.isFinishing)
        val opened = shadowOf(page).nextStartedActivity
        assertEquals(backend.baseUrl() + "/files/pages/sports.html", opened.getStringExtra("targetUrl"))
    }
}
