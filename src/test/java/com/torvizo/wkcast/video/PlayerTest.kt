/*
 * Checks PlayerActivity under Robolectric with ShadowMediaPlayer. setUp makes every player report
 * a 10000 ms length, records each new shadow in players, and starts a backend that tearDown stops.
 * play() builds the activity from an intent carrying the URL, the title, a Referer header as JSON
 * and the list of lines, then idles the looper. playing() reads the newest shadow's state and data
 * source, so each check sees the player created most recently, for example after switching lines.
 */
package com.torvizo.wkcast.video

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.torvizo.stubs.backend.BackendServer
import com.torvizo.stubs.tv.StandInTv
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.ad.AdCallbacks
import com.torvizo.wkcast.ad.VideoAdActivity
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.DeviceDialogFragment
import com.torvizo.wkcast.device.PhoneDevice
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.impl.wkremote.WKRemoteDevice
import com.torvizo.wkcast.device.media.Video
import com.torvizo.wkcast.http.server.LocalHttpServer
import com.torvizo.wkcast.live.LivePlayUrl
import com.torvizo.wkcast.playcontrol.ControlHeartbeatHelper
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.startBackend
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    companion object {
        val tv: StandInTv by lazy { StandInTv(12104, "Stand-in TV").begin() }

        @AfterClass
        @JvmStatic
        fun endTv() = tv.end()
    }

    private val app get() = CastApplication.getInstance()
    private val players = ArrayList<ShadowMediaPlayer>()
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        // MediaInfo(10000, 0): every media source is 10 s long and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10000, 0) }
        // JUnit makes a new test-class instance per test, so players starts empty in each one.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        backend = startBackend()
    }

    @After
    fun tearDown() {
        backend.stop()
        // Cleared so later tests don't keep pointing at the stopped backend.
        ApiClient.baseUrl = null
    }

    private fun play(url: String, lines: ArrayList<LivePlayUrl> = ArrayList()) = play(Intent(app, PlayerActivity::class.java)
        .putExtra(PlayerActivity.PLAYER_URL, url).putExtra(PlayerActivity.PLAYER_TITLE, "clip")
        .putExtra(PlayerActivity.PLAYER_HEAD, "{\"Referer\":\"http://127.0.0.1/page\"}").putExtra(PlayerActivity.PLAYER_URL_LIST, lines))

    private fun play(intent: Intent): PlayerActivity {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * last() throws if no player has been created yet.
     */
    private fun playing() = players.last().let { it.state to it.dataSource }

    private fun PlayerActivity.video() = findViewById<SampleVideo>(R.id.video_player)

    @Test
    fun playsTheUrlWithItsTitleAndSwitchesLines() {
        val lines = arrayListOf(LivePlayUrl("http://127.0.0.1/a.m3u8", 0, "线路1"), LivePlayUrl("http://127.0.0.1/b.m3u8", 0, "线路2"))
        val player = play(lines[0].url, lines)
        assertEquals("clip", player.video().titleTextView.text.toString())
        assertEquals(ShadowMediaPlayer.State.STARTED to DataSource.toDataSource(lines[0].url), playing())
        val lineButton = player.findViewById<TextView>(R.id.player_lines)
        assertEquals("线路1", lineButton.text.toString())
        lineButton.performClick()
        val asked = shadowOf(player).nextStartedActivityForResult
        // The line button asks for a result with request code 3.
        assertEquals(3, asked.requestCode)
        val choose = Robolectric.buildActivity(ChoosePlayUrlActivity::class.java, asked.intent).setup().get()
        val list = choose.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The current line is marked with a check prefix.
        assertEquals("✓ 线路1", list.adapter.getItem(0))
        // Position 1 picks the second line, and the chooser finishes with result code 4.
        list.performItemClick(null, 1, 0)
        assertEquals(4, shadowOf(choose).resultCode)
        // The chooser's result is delivered by hand, because the two activities are built
        // separately.
        shadowOf(player).receiveResult(asked.intent, 4, shadowOf(choose).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("线路2", lineButton.text.toString())
        // Switching lines creates a new player, which plays the second URL.
        assertEquals(ShadowMediaPlayer.State.STARTED to DataSource.toDataSource(lines[1].url), playing())
    }

    @Test
    fun pausingShowsThePauseAdAndResumingHidesIt() {
        // The currently loaded ad, compared by reference; the wait ends once a different object is
        // loaded.
        val before = AdCallbacks.loadedAd("suspended_video_ad")
        val player = play("http://127.0.0.1/v.mp4")
        idleUntil("pause ad loaded") { AdCallbacks.loadedAd("suspended_video_ad") !== before }
        val views = ArrayList<View>()
        // The play/pause control is found by its content description.
        player.video().findViewsWithText(views, "play/pause", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        views[0].performClick()
        val adLayout = player.findViewById<FrameLayout>(R.id.pause_ad_layout)
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.last().state)
        assertEquals(View.VISIBLE, adLayout.visibility)
        assertEquals("Ad gdt-suspended-video", adLayout.findViewById<TextView>(R.id.ad_title).text.toString())
        views[0].performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        assertEquals(View.GONE, adLayout.visibility)
    }

    @Test
    fun playOnTvCastsAtTheCurrentPosition() {
        // A 100 ms heartbeat gives quick position updates; it is set back to 3000 at the end of
        // the test because tv is shared.
        tv.heartbeatMillis = 100
        // Sixty seconds' worth of bytes at the TV's rate, so the TV reports a duration of 60000
        // ms.
        val file = File(app.cacheDir, "tv.mp4").apply { writeBytes(ByteArray(StandInTv.BYTES_PER_SECOND * 60)) }
        val url = LocalHttpServer.instance.getLocalVideoUrl(file.path)
        val player = play(url)
        // The player advances 3 s before the cast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        player.findViewById<View>(R.id.player_tv).performClick()
        val asked = shadowOf(player).nextStartedActivityForResult
        assertEquals(1, asked.requestCode)
        val choose = Robolectric.buildActivity(ChooseDeviceActivity::class.java, asked.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = choose.supportFragmentManager.findFragmentByTag("device_dialog") as DeviceDialogFragment
        val list = dialog.view!!.findViewById<ListView>(R.id.device_list)
        // Strips the check mark that marks the current device.
        fun names() = (0 until list.adapter.count).map { list.adapter.getItem(it).toString().removePrefix("✓ ") }
        idleUntil("TV listed") { names().contains("Stand-in TV") }
        list.performItemClick(null, names().indexOf("Stand-in TV"), 0)
        idleUntil("device page closed") { choose.isFinishing }
        // The device page finishes with result code 2, and the TV becomes the current device.
        assertEquals(2, shadowOf(choose).resultCode)
        assertTrue(CastManager.DeviceManager.getInstance().getCurrentDevice() is WKRemoteDevice)

        // Taken before the result is delivered, so the upper bound covers everything that happens
        // after it.
        val castAt = System.currentTimeMillis()
        // Handing the result back starts the cast; a progress dialog shows until the TV answers.
        shadowOf(player).receiveResult(asked.intent, 2, null)
        val hud = ShadowDialog.getLatestDialog()
        assertTrue(hud.isShowing)
        idleUntil("cast answered") { player.isFinishing }
        assertEquals(app.getString(R.string.tp_msg_succeed), ShadowToast.getTextOfLatestToast())
        assertTrue(!hud.isShowing)
        assertEquals(url, tv.playingUrl)
        val heartbeat = { ControlHeartbeatHelper.instance.getControlHeartbeatModel() }
        idleUntil("TV heartbeat") { heartbeat()?.duration == 60000L }
        // the TV started at the player's 3 s and has moved on since, in real time
        assertTrue(heartbeat()!!.position in 3000L..4000L + System.currentTimeMillis() - castAt)
        tv.heartbeatMillis = 3000
    }

    @Test
    fun thePhoneDevicePlaysAWebVideoInThePlayer() {
        // The store's first device is the phone itself.
        val phone = CastManager.DeviceManager.getInstance().getDeviceStore().devices.first() as PhoneDevice
        phone.castVideo(app, Video("http://127.0.0.1/web.mp4", "web clip", referer = "http://127.0.0.1/page"), object : CastListener {}, "k")
        // The phone device starts VideoAdActivity from the app context, and that page then starts
        // the player.
        val page = Robolectric.buildActivity(VideoAdActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val intent = shadowOf(page).nextStartedActivity
        // The referer passed to the Video reaches the player as the Referer in PLAYER_HEAD.
        assertEquals("http://127.0.0.1/page", JSONObject(intent.getStringExtra(PlayerActivity.PLAYER_HEAD)!!).getString("Referer"))
        val player = play(intent)
        assertEquals("web clip", player.video().titleTextView.text.toString())
        assertEquals(ShadowMediaPlayer.State.STARTED to DataSource.toDataSource("http://127.0.0.1/web.mp4"), playing())
        // The ad page finishes once it has handed off to the player.
        assertTrue(page.isFinishing)
    }
}
