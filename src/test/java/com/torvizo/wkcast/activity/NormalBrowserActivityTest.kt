package com.torvizo.wkcast.activity

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.torvizo.wkcast.R
import com.torvizo.wkcast.config.ConfigClient
import org.junit.After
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

    @After
    fun resetSchemes() = ConfigClient.urlScheme.set("")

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
        assertTrue(open("ftp://127.0.0.1/file").isFinishing)
    }

    @Test
    fun linksOfTheConfigsAppSchemesGoToTheSystem() {
        ConfigClient.urlScheme.set("wkcast://,market://")
        val activity = open(page)
        val webView = activity.findViewById<WebView>(R.id.webview)
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"))
        assertEquals("market://details?id=x", shadowOf(activity).nextStartedActivity.dataString)
        // another scheme is neither loaded nor handed on; http loads in the page
        assertTrue(client.shouldOverrideUrlLoading(webView, "other://x"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:9/next.html"))
    }
}
