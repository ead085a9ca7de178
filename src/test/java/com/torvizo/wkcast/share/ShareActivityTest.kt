/*
 * Drives ShareActivity under Robolectric. A plain host activity calls ShareHelper or
 * ShareActivity.createSharePage, and open() builds the share page from the intent that call
 * started. Tests then tap targets, idle the main looper through the slide animations, and check
 * finishing, toasts, sent intents and the log lines tagged Analytics. The last test points the
 * config at a local backend and resets ApiClient.baseUrl in a finally block, so later tests aren't
 * left pointing at it.
 */
package com.torvizo.wkcast.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.config.ConfigClient
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.startBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private fun host() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * nextStartedActivity removes the intent, so every open() needs a new launch. The assertion
     * fails if that launch wasn't ShareActivity.
     */
    private fun open(host: Activity): ShareActivity {
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Only message text is kept; containsAll checks the events regardless of order or extra lines.
     */
    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    @Test
    fun sharePageTakesItsExtrasAndSharesThroughTheTargetApp() {
        val host = host()
        ShareHelper.openSharePageWithType(host, "http://127.0.0.1/p.html", "Title", "Msg", "", "video_push",
                ShareActivity.FROM_TYPE_CAST_SUCCESS)
        var page = open(host)
        assertEquals(listOf("http://127.0.0.1/p.html", "Title", "Msg", "video_push"),
                listOf(page.shareUrl, page.shareTitle, page.shareMsg, page.fromPage))
        // FROM_TYPE_CAST_SUCCESS arrives as fromType 3 and is reported below as share_report: 3.
        assertEquals(3, page.fromType)
        val cal = Calendar.getInstance()
        // The day label is the day of the month as plain digits, e.g. "7", not "07".
        assertEquals(cal.get(Calendar.DAY_OF_MONTH).toString(), page.findViewById<TextView>(R.id.day).text.toString())
        // 800 ms lets the slide-in finish before any position is measured.
        idle(800)
        // slid in: the four targets are on screen, whole, above 取消
        val cancel = Rect().also { page.findViewById<View>(R.id.btn_cancel).getGlobalVisibleRect(it) }
        for (id in listOf(R.id.weixin_item, R.id.circle_item, R.id.sina_item, R.id.qq_item)) {
            val target = page.findViewById<View>(id)
            val shown = Rect()
            assertTrue(target.getGlobalVisibleRect(shown))
            // A visible height equal to the full height means no part of the target is clipped.
            assertEquals(target.height, shown.height())
            assertTrue(shown.bottom <= cancel.top)
        }
        // the first share finds Umeng not initialised: it is initialised then, and the next tap shares
        page.findViewById<View>(R.id.weixin_item).performClick()
        assertFalse(page.isFinishing)
        assertTrue(events().containsAll(listOf("share_report: 3", "share_to_weixin")))
        page.findViewById<View>(R.id.weixin_item).performClick() // WeChat is not installed: an error closes the page
        assertTrue(page.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败"))

        // Installing this package makes its target available, so the tap below sends instead of
        // failing.
        shadowOf(host.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        ShareHelper.openSharePage(host, "http://127.0.0.1/p.html", "Title", "Msg", "", "main")
        page = open(host)
        idle(800) // a tap on QQ where it shows
        val qq = Rect().also { page.findViewById<View>(R.id.qq_item).getGlobalVisibleRect(it) }
        // A real DOWN then UP at the target's centre, so the tap goes through touch dispatch and
        // hit testing.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            page.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, qq.exactCenterX(), qq.exactCenterY(), 0))
        }
        // A zero-length idle runs the work already posted before the started intent is read.
        idle(0)
        val sent = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "com.tencent.mobileqq", sent.action to sent.`package`)
        // The shared text is the title, message and URL, joined by newlines.
        assertEquals("Title\nMsg\nhttp://127.0.0.1/p.html", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(events().containsAll(listOf("share_report: 1", "share_start", "share_result")))
    }

    @Test
    fun cancelAndBackSlideOutThenClose() {
        val host = host()
        ShareHelper.openSharePage(host, "http://127.0.0.1/p.html", "", "", "", "main")
        var page = open(host)
        // Cancel starts a slide-out, and the page finishes only after it, within 900 ms.
        page.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(page.isFinishing)
        idle(900)
        assertTrue(page.isFinishing)
        ShareHelper.openSharePage(host, "http://127.0.0.1/p.html", "", "", "", "main")
        page = open(host)
        page.onBackPressed()
        idle(900)
        assertTrue(page.isFinishing)
    }

    @Test
    fun createSharePageGetsTheSignAndOpensTheBookmarkListPage() {
        val backend = startBackend()
        try {
            ConfigClient.load(CastApplication.getInstance())
            // Waits until the config carries the backend's bookmark URL, so createSharePage talks
            // to the local backend.
            idleUntil("the backend's config") { ConfigClient.shareBookmarkUrl.value() == backend.baseUrl() + "/share/bookmarks/" }
            val host = host()
            ShareActivity.createSharePage(host, JSONArray().put(JSONObject().put("title", "Movies").put("url", "http://127.0.0.1/m")))
            // The progress toast is shown at once, before the request answers.
            assertEquals("正在生成分享页…", ShadowToast.getTextOfLatestToast())
            idleUntil("share page") { shadowOf(host).peekNextStartedActivity() != null }
            val page = open(host)
            assertEquals("我的收藏", page.fromPage)
            assertTrue(URL(page.shareUrl).readText().contains("Movies"))
            ApiClient.baseUrl = "http://127.0.0.1:1" // nothing there: the failure toast
            ShareActivity.createSharePage(host, JSONArray())
            idleUntil("failure toast") { ShadowToast.getTextOfLatestToast() == "生成分享页失败" }
            // No page is launched when generation fails.
            assertNull(shadowOf(host).nextStartedActivity)
        } finally {
            backend.stop()
            ApiClient.baseUrl = null
        }
    }
}
