/*
 * Robolectric tests of the ad layer against a backend server started on a free port for each test,
 * with a bare FragmentActivity as the host. Ads arrive through AdCallbacks callbacks, and
 * analytics events are read back from the log. Dialogs are found by fragment tag after running the
 * main looper. Expiry is tested by writing an ad's private loadTime through reflection.
 */
package com.torvizo.wkcast.ad

import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.bytedance.sdk.openadsdk.FilterWord
import com.bytedance.sdk.openadsdk.TTImage
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.qq.e.ads.nativ.NativeADDataRef
import com.squareup.otto.Subscribe
import com.torvizo.wkcast.R
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.ad.chuanshanjia.CSJAd
import com.torvizo.wkcast.ad.chuanshanjia.CSJFullScreenAd
import com.torvizo.wkcast.ad.chuanshanjia.CSJNativeExpressAd
import com.torvizo.wkcast.ad.chuanshanjia.CSJSdkManager
import com.torvizo.wkcast.ad.chuanshanjia.CSJSplashAd
import com.torvizo.wkcast.ad.chuanshanjia.dislike.CustomDislikeDialog
import com.torvizo.wkcast.event.AdVisibilityEvent
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.stubs.backend.BackendServer
import com.torvizo.wkcast.util.SharedPrefsHelper
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.startBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * A fresh host for each test, so dialog fragments left by one test never show up in the next.
     */
    private lateinit var activity: FragmentActivity

    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        backend = startBackend()
    }

    @After
    fun tearDown() {
        // Stopping the server and clearing ApiClient.baseUrl keeps a later test from reaching this
        // test's closed port.
        backend.stop()
        ApiClient.baseUrl = null
    }

    /**
     * Runs only what is due on the main looper right now, without the real-time waiting that
     * idleUntil adds for answers from the server thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun load(slot: String): BaseNativeAd? {
        var result: BaseNativeAd? = null
        // Both callbacks set answered, so a slot with no ad ends the wait at once instead of
        // running into idleUntil's 30 s limit.
        var answered = false
        AdCallbacks.loadNativeAd(activity, slot, object : AdCallbacks.AdLoadCallback {
            override fun onAdLoaded(gdtNativeAd: BaseNativeAd) { result = gdtNativeAd; answered = true }
            override fun onNoAd() { answered = true }
        }, 1)
        idleUntil("ad answered") { answered }
        return result
    }

    /**
     * Analytics events are checked as the messages logged under the Analytics tag.
     */
    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    @Test
    fun loadNativeAdGivesTheClassOfTheSlotSourceAndReportsClicks() {
        // Each slot name yields its own wrapper class, and each cast fails the test if the class
        // is wrong.
        val gdt = load("suspended_video_ad") as GDTNativeAd2
        assertEquals("Ad gdt-suspended-video", gdt.title)
        assertEquals("Placeholder ad for slot gdt-suspended-video" to "查看详情", gdt.description to gdt.buttonText)
        assertTrue(gdt.isValid)
        assertTrue(load("live_ad") is CSJAd)
        assertTrue(load("web_results_ad") is CSJNativeExpressAd)
        assertTrue(load("screen_ad") is CSJSplashAd)
        assertTrue(load("befor_video_ad") is CSJFullScreenAd)
        assertEquals("WkCast", (load("float_ad") as SelfFloatAd).title)
        assertEquals("Open", (load("video_recmd_ad") as WKNativeAd).buttonText)
        assertNull(load("nothing_here")) // no source for the slot
        AdCallbacks.reportClick(activity, View(activity), "suspended_video_ad")
        // The event names the ad id and the slot, joined by six dashes.
        assertTrue(events().contains("gdt_ad_click_from_121: gdt-suspended-video------suspended_video_ad"))
        AdCallbacks.reportClick(activity, View(activity), "float_ad")
        assertTrue(events().contains("self_ad_click: float_ad"))
        // Clicking the float ad also opens a page on this test's backend, which shows up as the
        // data of the next started activity.
        assertEquals(backend.baseUrl() + "/files/pages/movies.html", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun generalNativeExpressShowsTheInterstitialDialog() {
        val express = GeneralNativeExpress(activity, "main_second_onead", 272)
        // Waits for the asynchronous load before asking for the dialog.
        idleUntil("express ad showable") { express.isShowable() }
        express.tryShowAdDialog()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("GdtNativeAd2Dialog") as GdtNativeAd2Dialog
        val adLayout = dialog.view!!.findViewById<FrameLayout>(R.id.ad_layout)
        assertEquals(1, adLayout.childCount)
        assertEquals("Ad gdt-main-second", adLayout.getChildAt(0).findViewById<TextView>(R.id.ad_title).text)
        assertTrue(events().contains("gdt_ad_exposure_from_121: gdt-main-second------main_second_onead"))
        dialog.onClick(dialog.view!!.findViewById(R.id.tv_ad_close))
        idle()
        // The default is false, so true shows that the close button stored the switch.
        assertEquals(true, SharedPrefsHelper.getPreference(activity, "MAIN_AD_SWITCH", false))
        assertTrue(events().contains("CLOSE_AD_INTERSTITIAL_AD_CLICK"))
        assertNull(activity.supportFragmentManager.findFragmentByTag("GdtNativeAd2Dialog"))
    }

    @Test
    fun expressAdIsReadyOnceLoadedAndNotOnceReleasedOrExpired() {
        val express = GeneralNativeExpress(activity, "web_results_ad", 272)
        idleUntil("express ad ready") { express.isAdReady() }
        express.tryShowAdDialog()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("GdtNativeAd2Dialog") as GdtNativeAd2Dialog
        val adView = dialog.view!!.findViewById<FrameLayout>(R.id.ad_layout).getChildAt(0) as TextView
        assertEquals("Ad csj-web-results", adView.text) // the CSJ express ad's own view
        express.destoryAd()
        assertFalse(express.isAdReady())
        val gdt = GeneralNativeExpress(activity, "main_second_onead", 272)
        idleUntil("GDT ad ready") { gdt.isAdReady() }
        // loadedAd returns the ad cached for the slot. Aging it by 1800000 ms (30 minutes) makes
        // the express wrapper report not ready, so readiness follows the cached ad's age.
        setLoadTime(AdCallbacks.loadedAd("main_second_onead")!!, System.currentTimeMillis() - 1800000L)
        assertFalse(gdt.isAdReady())
    }

    @Test
    fun gdtNativeAdDialogShowsTheAdAndPostsItsVisibility() {
        val seen = ArrayList<Boolean>()
        // An Otto subscriber; the bus finds the handler through its @Subscribe annotation and the
        // type of its event parameter.
        val home = object {
            @Subscribe
            fun onHomeDialogStateChange(event: AdVisibilityEvent) { seen.add(event.isVisible) }
        }
        SharedHolder.getInstance().register(home)
        val ad = load("suspended_video_ad")!!
        val dialog = GdtNativeAdDialog.newInstance(ad)
        dialog.show(activity.supportFragmentManager)
        idle()
        val root = dialog.view!!
        assertEquals("Ad gdt-suspended-video", root.findViewById<TextView>(R.id.ad_title).text)
        assertEquals("Placeholder ad for slot gdt-suspended-video", root.findViewById<TextView>(R.id.ad_desc).text)
        assertEquals("查看详情", root.findViewById<TextView>(R.id.ad_btn).text)
        assertTrue(events().contains("gdt_ad_exposure_from_121: gdt-suspended-video------suspended_video_ad"))
        root.findViewById<View>(R.id.ad_layout).performClick()
        idle()
        assertTrue(events().contains("gdt_ad_click_from_121: gdt-suspended-video------suspended_video_ad"))
        // Showing the dialog posts visible, and the click on the ad posts hidden.
        assertEquals(listOf(true, false), seen)
        // Unregistering keeps this subscriber and its list off the shared bus for later tests.
        SharedHolder.getInstance().unregister(home)
    }

    @Test
    fun csjInitAndTheDislikeDialogHandsBackThePickedWord() {
        CSJSdkManager.init(activity)
        idle()
        assertTrue(CSJSdkManager.getAdManager() != null)
        val why = FilterWord("Not interested")
        why.addOption(FilterWord("Seen it"))
        why.addOption(FilterWord("Too often"))
        var picked: FilterWord? = null
        val dialog = CustomDislikeDialog(activity, listOf(why, FilterWord("Low quality")))
        dialog.setOnWordSelectedListener { picked = it }
        dialog.show()
        val list = dialog.findViewById<ListView>(R.id.lv_dislike_custom)
        // Two top-level words give 3 rows, with Too often at row 1, so the first word's two
        // options are listed in its place.
        assertEquals(3, list.adapter.count)
        list.performItemClick(null, 1, 1)
        assertEquals("Too often", picked!!.name)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun adDownloadManagerDownloadsFromTheBackend() {
        val manager = AdDownloadManager.getInstance(activity.application)
        val url = backend.baseUrl() + "/files/img/banner1.png"
        // An empty URL is refused, a URL already queued gives inqueue, and a file the server lacks
        // is still accepted at first.
        assertEquals("error", manager.enqueue("", "none", AdDownloadManager.PRIORITY_NORMAL))
        assertEquals("enqueued", manager.enqueue(url, "Banner", AdDownloadManager.PRIORITY_NORMAL))
        assertEquals("inqueue", manager.enqueue(url, "Banner", AdDownloadManager.PRIORITY_NORMAL))
        assertEquals("enqueued", manager.enqueue(backend.baseUrl() + "/files/none.apk", "Gone", AdDownloadManager.PRIORITY_NORMAL))
        val toasts = ArrayList<String>()
        idleUntil("download") {
            // Only the newest toast can be read, so each poll records it when it differs from the
            // last one recorded, and the wait ends once two distinct toasts are seen.
            ShadowToast.getTextOfLatestToast()?.let { if (toasts.lastOrNull() != it) toasts.add(it) }
            toasts.size == 2
        }
        assertEquals(listOf("Download finished", "Download failed"), toasts)
        // single() also shows that the failed download left no file; externalCacheDir can be null,
        // hence the fallback to cacheDir.
        val file = File(activity.externalCacheDir ?: activity.cacheDir, AdDownloadManager.APK_DIR).listFiles()!!.single()
        assertEquals(File("stubs/data/files/img/banner1.png").length(), file.length())
        // The finished download is followed by an install intent.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity.application).nextStartedActivity.action)
    }

    @Test
    fun adWrappersRotateThroughTheirAdsAndExpire() {
        val refs = listOf(NativeADDataRef("a", "u"), NativeADDataRef("b", "u"), NativeADDataRef("c", "u"))
        val old = GDTNativeAd(refs, "slot", "click")
        // With three refs, the wrapper starts on the second one, b.
        assertEquals("Ad b", old.title)
        old.nextAd()
        assertEquals("Ad c", old.title)
        old.advance()
        // From the last ref, advance wraps back to the first.
        assertEquals("Ad a", old.title)
        old.onExposed(activity, View(activity))
        assertTrue(events().contains("gdt_ad_exposure_from_121: slot------click"))
        assertFalse(old.isExpired)
        // Aged 180000 ms (3 minutes), this wrapper counts as expired.
        setLoadTime(old, System.currentTimeMillis() - 180000L)
        assertTrue(old.isExpired)
        val unified = load("suspended_video_ad") as GDTNativeAd2
        setLoadTime(unified, System.currentTimeMillis() - 179999L)
        assertFalse(unified.isExpired)
        // GDTNativeAd2 is still fresh at 179999 ms and expired at 1800000 ms (30 minutes), so this
        // test only bounds its limit within that range.
        setLoadTime(unified, System.currentTimeMillis() - 1800000L)
        assertTrue(unified.isExpired)
        // a copy that went through a Parcel keeps its load time
        assertTrue(GDTNativeAd.CREATOR.createFromParcel(parcel(old)).isExpired)
        assertTrue(GDTNativeAd2.CREATOR.createFromParcel(parcel(unified)).isExpired)
        // an ad built from the config alone has nothing to show
        assertFalse(GDTNativeAd("slot", "float_ad", org.json.JSONArray()).isValid)
        // a CSJ ad with no image shows none of the one before it
        val noImage = object : TTNativeAd("b", "u") { override fun getImageList() = emptyList<TTImage>() }
        // The first ad has an image URL, while the second overrides getImageList to return an
        // empty list.
        val csj = CSJAd(listOf(TTNativeAd("a", "http://127.0.0.1/a.png"), noImage), "slot", "data")
        assertTrue(csj.isValid)
        csj.advance()
        // The CSJ wrapper reads each ad's image afresh, so the empty list gives an empty URL
        // rather than a.png and the ad stops being valid.
        assertEquals("Ad b" to "", csj.title to csj.imageUrl)
        assertFalse(csj.isValid)
    }

    /**
     * Rewinding to position 0 lets CREATOR read from the start of what was just written.
     */
    private fun parcel(ad: Parcelable) = Parcel.obtain().apply { ad.writeToParcel(this, 0); setDataPosition(0) }

    /**
     * getDeclaredField looks only at the exact runtime class, so every ad passed here must declare
     * loadTime itself rather than inherit it.
     */
    private fun setLoadTime(ad: BaseNativeAd, time: Long) =
        ad.javaClass.getDeclaredField("loadTime").apply { isAccessible = true }.set(ad, time)
}
