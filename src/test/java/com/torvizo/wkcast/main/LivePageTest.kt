/*
 * Drives the live tab of MainActivity under Robolectric against a backend from startBackend and a
 * StandInTv that the whole class shares, checking what the channel page shows and what reaches the
 * TV when a channel is cast. Each test sets ApiClient.baseUrl or starts a backend, opens the home
 * with startHome, switches tabs with liveTab and waits for the channel rows with channels.
 * tearDown closes the homes, stops any backend and clears the base URL, so no test inherits
 * another's server. The TV is begun lazily the first time tv is read and is ended once in endTv
 * after all tests.
 */
package com.torvizo.wkcast.main

import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.torvizo.stubs.backend.BackendServer
import com.torvizo.stubs.tv.StandInTv
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.dbmodel.LiveDBHelper
import com.torvizo.wkcast.live.LiveModel
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.DeviceDialogFragment
import com.torvizo.wkcast.device.discover.ConnectDeviceListener
import com.torvizo.wkcast.device.impl.connectsdk.ConnectDevice
import com.torvizo.wkcast.maintab.TabBallGroup
import com.torvizo.wkcast.util.SharedPrefsHelper
import com.torvizo.wkcast.foundTv
import com.torvizo.wkcast.NO_BACKEND
import com.torvizo.wkcast.closeHomes
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.startBackend
import com.torvizo.wkcast.startHome
import com.torvizo.wkcast.texts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class LivePageTest {
    companion object {
        /**
         * Lazy, so the TV only begins in tests that read tv (through startTv), and the companion
         * keeps that one instance for every test of the class.
         */
        val tv: StandInTv by lazy { StandInTv(12104, "Stand-in TV").begin() }

        @AfterClass
        @JvmStatic
        fun endTv() {
            tv.end()
            // the DLNA and AirPlay entries found here would stay in the store beside those a later TV gives
            val store = CastManager.DeviceManager.getInstance().deviceStore
            // Only ConnectDevice entries are removed; other devices in the store stay.
            store.devices.filterIsInstance<ConnectDevice>().forEach { store.remove(it) }
        }
    }

    /**
     * Set only by tests that start a backend; when it stays null, tearDown skips the stop.
     */
    private var backend: BackendServer? = null
    private val app get() = CastApplication.getInstance()
    private val manager get() = CastManager.DeviceManager.getInstance()

    @After
    fun tearDown() {
        closeHomes()
        backend?.stop()
        // Cleared so that a NO_BACKEND or server URL set by one test does not reach the next.
        ApiClient.baseUrl = null
    }

    private fun startTv() {
        // Reading tv forces the lazy TV to begin; the string itself is discarded.
        tv.toString()
        // With no current device, a channel click opens the device dialog before any cast, as the
        // third test relies on.
        manager.setCurrentDevice(null)
        // Restarting discovery lets the freshly begun TV be found and listed.
        app.discoveryManager.apply { stop(); start() }
    }

    /**
     * URL the TV is expected to fetch, e.g. id "cctv1" gives <baseUrl>/files/live/cctv1.m3u8;
     * backend must be set or the !! throws.
     */
    private fun stream(id: String) = "${backend!!.baseUrl()}/files/live/$id.m3u8"

    /** Switches the started app to the live tab: its page. */
    private fun liveTab(home: ActivityController<MainActivity> = startHome()): View {
        home.get().findViewById<TabBallGroup>(R.id.main_tabs).checkPosition(1)
        // Idling lets the tab switch commit, so the fragment tagged "tab1" and its view exist
        // before the lookup below, whose !! would otherwise throw.
        shadowOf(Looper.getMainLooper()).idle()
        return home.get().supportFragmentManager.findFragmentByTag("tab1")!!.view!!
    }

    /**
     * Can return null before the list is inflated, which is why channels uses a safe call.
     */
    private fun firstPage(page: View) = page.findViewById<ListView>(R.id.live_list)

    private fun channels(page: View, rows: Int): ListView {
        // Waits for exactly rows laid-out children, e.g. 4 for the backend's first category: three
        // channels and the ad row.
        idleUntil("$rows rows") { firstPage(page)?.childCount == rows }
        return firstPage(page)
    }

    @Test
    fun cachedCategoriesShowFirstAndTheBackendsReachThePagesMade() {
        // NO_BACKEND makes every fetch fail, so only the cached "live_data" preference can fill
        // the page.
        ApiClient.baseUrl = NO_BACKEND
        // One cached category holding one channel with no picture: the strip shows one title and
        // the list one row with the placeholder image.
        SharedPrefsHelper.putPreference(app, "live_data", JSONObject().put("data", JSONArray().put(JSONObject()
                .put("type", "旧").put("pindao", JSONArray().put(JSONObject().put("id", "old").put("name", "旧台"))))).toString())
        val home = startHome()
        val page = liveTab(home)
        val list = channels(page, 1)
        val strip = page.findViewById<View>(R.id.live_tab_sliding)
        assertEquals(listOf("旧", "旧台"), texts(strip) + texts(list))
        assertEquals(R.drawable.icon_live_placeholder, shadowOf(list.findViewById<ImageView>(R.id.live_pic).drawable).createdFromResId)
        // the next resume fetches the backend's categories and current shows; the page already made shows them
        backend = startBackend()
        home.pause().resume()
        idleUntil("current shows") { texts(list).contains("新闻联播") }
        // The same ListView instance is kept, so the fetched data refreshes the page already made
        // rather than replacing it.
        assertSame(list, firstPage(page))
        // back to the home tab and again to this one: the page still shows
        home.get().findViewById<TabBallGroup>(R.id.main_tabs).checkPosition(0)
        liveTab(home)
        assertTrue(list.isShown)
        assertEquals(listOf("央视", "卫视", "地方"), texts(strip))
        // Each row yields its channel name and then its current show, so six texts cover the first
        // three rows.
        assertEquals(listOf("CCTV-1 综合", "新闻联播", "CCTV-5 体育", "足球之夜", "CCTV-6 电影", "周末影院"), texts(list).take(6))
    }

    @Test
    fun adRowShowsTheLiveAdErrorViewRetriesAndSearchDeviceOpensTheDialog() {
        // With no backend the category fetch fails and the error view replaces the content.
        ApiClient.baseUrl = NO_BACKEND
        val home = startHome()
        val page = liveTab(home)
        // The device search works even while the page has no data.
        page.findViewById<View>(R.id.search_device).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.get().supportFragmentManager.findFragmentByTag("device_dialog") is DeviceDialogFragment)
        val error = page.findViewById<View>(R.id.network_error)
        idleUntil("error view") { error.visibility == View.VISIBLE }
        assertEquals(View.GONE, page.findViewById<View>(R.id.live_content).visibility)
        backend = startBackend()
        // Clicking empty_base_text_sub retries the fetch, this time against the started backend.
        page.findViewById<View>(R.id.empty_base_text_sub).performClick()
        idleUntil("categories") { texts(page.findViewById(R.id.live_tab_sliding)).size == 3 }
        assertEquals(View.GONE, error.visibility)
        // the third channel of the first category is followed by the ad row
        val list = channels(page, 4)
        idleUntil("ad") { texts(list).contains("Ad csj-live") }
        // View type 1 is the ad row and 0 a channel row, so the four items are three channels with
        // the ad last.
        assertEquals(listOf(0, 0, 0, 1), (0 until list.adapter.count).map { list.adapter.getItemViewType(it) })
    }

    @Test
    fun withNoDeviceTheDeviceDialogComesFirstThenTheFirstSourcePlaysOnTheTvAndGoesToTheHistory() {
        backend = startBackend()
        // The TV is begun and discovery restarted before the home starts, so the device dialog can
        // list it.
        startTv()
        val home = startHome()
        val list = channels(liveTab(home), 4)
        list.performItemClick(list.getChildAt(0), 0, 0)
        val fm = home.get().supportFragmentManager
        idleUntil("device dialog") { fm.findFragmentByTag("device_dialog") != null }
        val dialog = fm.findFragmentByTag("device_dialog") as DeviceDialogFragment
        assertEquals(app.getString(R.string.connect_first), dialog.view!!.findViewById<TextView>(R.id.device_message).text.toString())
        val devices = dialog.view!!.findViewById<ListView>(R.id.device_list)
        // Re-reads the adapter on each call, because the list grows as devices are discovered.
        fun names() = (0 until devices.adapter.count).map { devices.adapter.getItem(it).toString() }
        idleUntil("TV listed") { names().contains("Stand-in TV") }
        // Picking the TV both connects and casts the channel clicked earlier; no second row click
        // is made.
        devices.performItemClick(null, names().indexOf("Stand-in TV"), 0)
        idleUntil("the TV fetched the first source") { tv.playingUrl == stream("cctv1") }
        val history = LiveDBHelper.getLiveHistoryByLiveId(app, "cctv1")!!
        // One cast gives a history record with playerCount 1 and the first source's stream as
        // livePlayUrl.
        assertEquals(stream("cctv1") to 1, history.livePlayUrl to history.playerCount)
    }

    @Test
    fun withTheTvConnectedTheHomeRowCastsAtOnceAndChangeSourceCastsThePick() {
        backend = startBackend()
        startTv()
        // Connecting before startHome means the home screen starts with a connected device; the
        // wait below relies on isConnected rather than the empty callback.
        foundTv().connect(app, object : ConnectDeviceListener { override fun onConnected() {} })
        idleUntil("connected") { manager.isConnected(app) }
        val home = startHome()
        // The home row's tag is set to its LiveModel only once data arrives, so a non-null tag
        // marks it ready to click.
        idleUntil("home live row") { home.get().findViewById<View>(R.id.layout_live_item1)?.tag != null }
        val homeRow = home.get().findViewById<View>(R.id.layout_live_item1)
        val channel = (homeRow.tag as LiveModel).liveId
        homeRow.performClick()
        idleUntil("the TV fetched the first source") { tv.playingUrl == stream(channel) }
        // CCTV-6's first source is gone: the TV keeps its stream and the user is told
        val list = channels(liveTab(home), 4)
        // Row 2 is CCTV-6; the failure toast is checked with "200" as its argument, and the TV's
        // stream is left as it was.
        list.performItemClick(list.getChildAt(2), 2, 2)
        idleUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.cast_failure, "200") }
        assertEquals(stream(channel), tv.playingUrl)
        // change source, twice: the sources are listed once each and the one picked is cast
        repeat(2) {
            // Cleared each round so getLatestDialog can only return this round's dialog; otherwise
            // the first round's dialog would end the second wait at once.
            ShadowDialog.reset()
            list.getChildAt(2).findViewById<View>(R.id.change_live_source).performClick()
            idleUntil("sources listed") { ShadowDialog.getLatestDialog() != null }
            val sources = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // Exactly two entries each round: opening the picker again does not append the sources
            // a second time.
            assertEquals(listOf("线路1", "线路2"), (0 until sources.adapter.count).map { sources.adapter.getItem(it).toString() })
            sources.performItemClick(null, 1, 1)
        }
        // The second source is the first one's stream with "?line=2" added.
        idleUntil("the TV fetched the picked source") { tv.playingUrl == stream("cctv6") + "?line=2" }
        // cctv6 had three cast attempts in this test, the row click and two picks, and the count
        // is 3.
        assertEquals(3, LiveDBHelper.getLiveHistoryByLiveId(app, "cctv6")!!.playerCount)
        assertEquals(1, ShadowToast.shownToastCount()) // the good casts told of no failure
    }

    @Test
    fun aFailedSourceFetchShowsItsToast() {
        backend = startBackend()
        val list = channels(liveTab(), 4)
        // Switched only after the list has loaded, so only the source fetch made on click fails.
        ApiClient.baseUrl = NO_BACKEND
        list.performItemClick(list.getChildAt(0), 0, 0)
        idleUntil("toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.get_live_soure_failed) }
    }
}
