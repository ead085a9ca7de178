/*
 * Drives PushVideoActivity under Robolectric through the casting states it is sent. Each test
 * starts the page in the in-progress state through startThis from a host activity. Status updates
 * then arrive as new intents, and the main looper is idled before views, preferences and the cast
 * history are checked. The success test checks the saved history, and the failure test checks the
 * error text and help link. The share test checks the offer that takes the ad's place, and the
 * express ad test uses a local backend that must be stopped, with ApiClient.baseUrl reset, so
 * later tests see no backend.
 */
package com.torvizo.wkcast.ad

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvizo.wkcast.R
import com.torvizo.wkcast.cacheConfig
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.dbmodel.CastVideoDBHelper
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.startBackend
import com.torvizo.wkcast.util.SharedPrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushVideoActivityTest {

    /** The page as JSMaster starts it (status 0), then status updates as JSMaster sends them. */
    private fun start(): ActivityController<PushVideoActivity> {
        // The plain Activity only launches: startThis records its intent on the host's shadow, and
        // that intent builds the real page, so the page gets exactly the extras startThis sets.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PushVideoActivity.startThis(host, PushVideoActivity.STATUS_ING, null)
        return Robolectric.buildActivity(PushVideoActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    private fun ActivityController<PushVideoActivity>.status(status: PlayVideoStatus): PushVideoActivity {
        // Each update carries the numeric type and the whole PlayVideoStatus under separate keys.
        // Idling 300 ms of main-looper time runs any work the page posts or delays within that
        // window before the activity is returned.
        newIntent(Intent().putExtra(PushVideoActivity.STATUS, status.type).putExtra(PushVideoActivity.PLAY_VIDEO_STATUS, status))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return get()
    }

    /** ARouter starts a page without an activity from the Application it was first given: this test's, from here on. */
    private fun routeFrom(app: Application) = Class.forName("com.alibaba.android.arouter.launcher._ARouter")
            .getDeclaredField("mContext").apply { isAccessible = true }.set(null, app)

    private fun PushVideoActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun PushVideoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun castingThenSuccessSavesTheHistoryAndShowsTheResult() {
        val page = start()
        assertTrue(page.get().shown(R.id.push_video_ing))
        // The counter is read before the update, so the check below holds whatever value the
        // preferences already had; one success must raise it by exactly one.
        val pushes = SharedPrefsHelper.getPreference(page.get(), "PUSH_VIDEO_SUCCESS", 0) as Int
        // Status 1 with the succeed message; the page URL, title and icon URL are what the
        // preferences and history row are checked against below.
        val activity = page.status(PlayVideoStatus(1, "", "play_web_video_succeed", "http://127.0.0.1/v.html", "A video", "http://127.0.0.1/f.ico"))
        assertFalse(activity.shown(R.id.push_video_ing))
        assertTrue(activity.shown(R.id.push_video_status))
        assertFalse(activity.shown(R.id.rl_push_share_layout))
        assertEquals("投屏成功", activity.text(R.id.push_video_status_title))
        assertEquals(pushes + 1, SharedPrefsHelper.getPreference(activity, "PUSH_VIDEO_SUCCESS", 0))
        assertEquals("http://127.0.0.1/v.html", SharedPrefsHelper.getPreference(activity, "lastvisitvidoepage", ""))
        // The row is looked up by the page URL; the !! fails the test if no history was written.
        val history = CastVideoDBHelper.getVideoHistoryByMD5(activity, "http://127.0.0.1/v.html")!!
        assertEquals("A video" to "http://127.0.0.1/f.ico", history.videoTitle to history.videoPic)
        // The close button must finish the page after a success.
        activity.findViewById<View>(R.id.close).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failureShowsItsCodeAndTheHelpLinkOrAFallbackText() {
        val page = start()
        // Status 2 is a failure; its code is shown in the description text.
        var activity = page.status(PlayVideoStatus(2, "404", "play_web_video_failed", "", "", ""))
        assertEquals("投屏失败", activity.text(R.id.push_video_status_title))
        assertEquals("错误码：404", activity.text(R.id.push_video_status_des))
        // The help link opens through ARouter with no activity, so ARouter's context is set to
        // this application, whose shadow then records the started page.
        routeFrom(activity.application)
        activity.findViewById<View>(R.id.push_video_status_method).performClick()
        val help = shadowOf(activity.application).nextStartedActivity
        assertEquals("http://static.example/help/helppage/sjsb.html", help.getStringExtra("targetUrl"))
        // A non-numeric code such as "timeout" gives the fallback description instead of the code
        // text.
        activity = page.status(PlayVideoStatus(2, "timeout", "play_web_video_failed", "", "", ""))
        assertEquals("获取视频地址失败", activity.text(R.id.push_video_status_des))
    }

    @Test
    fun shareIsOfferedOnceAShareUrlIsSetAndTheUserHasCastBefore() {
        // The share offer depends on a configured share URL, cached here before any page starts.
        cacheConfig(SharedPrefsHelper.SHARE_URL to "http://127.0.0.1/share.html")
        var activity = start().get()
        // A counter of 1 set on a page with no result still fails the check; after the success
        // below on a new page, it passes.
        SharedPrefsHelper.putPreference(activity, "PUSH_VIDEO_SUCCESS", 1)
        assertFalse(AdCallbacks.ShareEligibility.check(activity))
        // A null icon URL is accepted for a success.
        activity = start().status(PlayVideoStatus(1, "", "play_web_video_succeed", "http://127.0.0.1/v.html", "", null))
        assertTrue(AdCallbacks.ShareEligibility.check(activity))
        assertTrue(activity.shown(R.id.rl_push_share_layout))
        // the result stays readable above the share offer, which takes the ad's place
        assertEquals("投屏成功", activity.text(R.id.push_video_status_title))
        assertTrue(activity.shown(R.id.push_video_status) && !activity.shown(R.id.ad_layout))
        activity.findViewById<View>(R.id.rl_share_btn).performClick()
        val share = shadowOf(activity).nextStartedActivity
        // ShareActivity is matched by class name only, and its extras carry the configured URL,
        // the source page and a fromType of 3.
        assertEquals("com.torvizo.wkcast.share.ShareActivity", share.component!!.className)
        assertEquals(listOf("http://127.0.0.1/share.html", "video_push"), listOf("shareUrl", "fromPage").map { share.getStringExtra(it) })
        assertEquals(3, share.getIntExtra("fromType", 0))
        // Clearing the share URL turns the check false again on a page that passed, so the check
        // reads the config on each call.
        cacheConfig(SharedPrefsHelper.SHARE_URL to "")
        assertFalse(AdCallbacks.ShareEligibility.check(activity))
    }

    @Test
    fun successShowsTheExpressAdAndCloseAdOpensNoPage() {
        // The finally stops the backend and clears ApiClient.baseUrl even when an assertion fails.
        val backend = startBackend()
        try {
            val page = start()
            // The ad loads while the page starts; waiting for isAdReady before the success ensures
            // it is there to be shown.
            idleUntil("express ad") { page.get().adLoader.isAdReady() }
            val activity = page.status(PlayVideoStatus(1, "", "play_web_video_succeed", "", "", null))
            assertTrue(activity.shown(R.id.ad_layout))
            // Exactly one child: the ad view placed into the layout.
            assertEquals(1, activity.findViewById<ViewGroup>(R.id.ad_layout).childCount)
            activity.findViewById<View>(R.id.tv_ad_close).performClick()
            // ShadowLog captures the analytics event logged under the "Analytics" tag when the ad
            // is closed.
            assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "CLOSE_AD_PUSH_VIDEO_CLICK" })
            assertNull(shadowOf(activity).nextStartedActivity) // "/page/pay" has no page
        } finally {
            backend.stop()
            ApiClient.baseUrl = null
        }
    }
}
