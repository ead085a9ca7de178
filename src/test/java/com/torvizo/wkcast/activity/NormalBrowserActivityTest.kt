/*
 * Robolectric tests of the in-app browser activity. They cover the URL its WebView is told to
 * load, its title, when it finishes at once, how its WebViewClient sorts link schemes against the
 * configured list, and how it starts from a page route. The shadow WebView only records the last
 * URL and exposes the installed clients, which the tests call directly.
 */
package com.torvizo.wkcast.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.torvizo.wkcast.R
import com.torvizo.wkcast.RouterUtils
import com.torvizo.wkcast.cacheConfig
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

@RunWith(RobolectricTestRunner::class)
class NormalBrowserActivityTest {
    private val page = "http://127.0.0.1:9/files/pages/news.html"

    private fun open(url: String) = Robolectric.buildActivity(NormalBrowserActivity::class.java, Intent()
            .putExtra(NormalBrowserActivity.KEY_URL, url).putExtra(NormalBrowserActivity.KEY_TITLE, "新闻")).setup().get()

    @Test
    fun anHttpPageLoadsOtherSchemesFinishAndBackCloses() {
        val activity = open(page)
        assertEquals(page, shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals("新闻", activity.findViewById<TextView>(R.id.title).text)
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.about_actionbar_back).performClick()
        assertTrue(activity.isFinishing)
        // A URL that is not http makes the activity finish during setup.
        assertTrue(open("ftp://127.0.0.1/file").isFinishing)
    }

    @Test
    fun linksOfTheConfigsAppSchemesGoToTheSystem() {
        // The scheme list is one comma-separated string, stored and then loaded as cached config.
        cacheConfig(SharedPrefsHelper.URL_SCHEME to "wkcast://,market://")
        val activity = open(page)
        val webView = activity.findViewById<WebView>(R.id.webview)
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"))
        // A true return means the WebView does not load the link itself; the activity starts an
        // intent that carries the link as its data instead.
        assertEquals("market://details?id=x", shadowOf(activity).nextStartedActivity.dataString)
        // another scheme is neither loaded nor handed on; http loads in the page
        assertTrue(client.shouldOverrideUrlLoading(webView, "other://x"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:9/next.html"))
    }

    @Test
    fun insecureScriptsStayOutAndADownloadNoAppTakesKeepsThePage() {
        val activity = Robolectric.buildActivity(NormalBrowserActivity::class.java, Intent()
                .putExtra(NormalBrowserActivity.KEY_URL, page).putExtra(NormalBrowserActivity.ALLOW_DOWNLOAD, true)).setup().get()
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, activity.findViewById<WebView>(R.id.webview).settings.mixedContentMode)
        // With this on, starting an intent that no installed activity resolves throws. Returning
        // normally without finishing shows that the activity keeps its page when no app takes the
        // APK.
        shadowOf(activity.application).checkActivities(true)
        activity.onDownloadStart("http://127.0.0.1:9/files/app.apk", "", "", "application/vnd.android.package-archive", 100L)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aRouteWithoutTitleShowsThePagesOneAndWithoutUrlCloses() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun routed(query: String): NormalBrowserActivity {
            RouterUtils.PageRouter.openPage("/page/normalbrowser?$query", host)
            // The intent the route started from the host builds the browser the same way the
            // system would.
            return Robolectric.buildActivity(NormalBrowserActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        }
        val activity = routed("targetUrl=" + Uri.encode(page))
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        // With no title extra, the page's own title, delivered through the chrome client, fills
        // the title bar.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "今日新闻")
        assertEquals("今日新闻", activity.findViewById<TextView>(R.id.title).text)
        // With only a title and no targetUrl, the activity finishes during setup.
        assertTrue(routed("title=新闻").isFinishing)
    }
}
