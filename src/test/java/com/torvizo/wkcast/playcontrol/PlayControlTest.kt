/*
 * Tests play control against a StandInTv: a video is cast through LocalHttpServer, the TV's
 * heartbeats land in ControlHeartbeatHelper's model, and the tests check the floating ControlBall
 * over MainActivity, PlayControlActivity's progress and buttons, closing when playback stops or
 * heartbeats cease, and the ad area. Every test calls playOnTv first, which clears any old model
 * and waits until the model reports PLAYING at 120000 ms. The TV is begun lazily and ended once in
 * endTv, which also resets the current device.
 */
package com.torvizo.wkcast.playcontrol

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.torvizo.stubs.tv.StandInTv
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.foundTv
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.startBackend
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.PlayingStatus
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.discover.ConnectDeviceListener
import com.torvizo.wkcast.device.impl.connectsdk.ConnectDevice
import com.torvizo.wkcast.device.impl.wkremote.WKRemoteDevice
import com.torvizo.wkcast.device.media.Video
import com.torvizo.wkcast.http.server.LocalHttpServer
import com.torvizo.wkcast.main.MainActivity
import com.torvizo.wkcast.util.DimensionUtils
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayControlTest {
    companion object {
        val tv: StandInTv by lazy { StandInTv(12104, "Stand-in TV").begin() }

        /** Leaves the phone current, and none of this TV's DLNA / AirPlay services found. */
        @AfterClass
        @JvmStatic
        fun endTv() {
            tv.end()
            val manager = CastManager.DeviceManager.getInstance()
            manager.deviceStore.devices.filterIsInstance<ConnectDevice>().forEach { manager.deviceStore.remove(it) }
            manager.setCurrentDevice(manager.deviceStore.devices.first())
        }
    }

    private val app get() = CastApplication.getInstance()
    private val manager get() = CastManager.DeviceManager.getInstance()
    /**
     * The !! throws while no model is held; in playOnTv the && reads it only after cast is true.
     */
    private val model get() = ControlHeartbeatHelper.instance.getControlHeartbeatModel()!!

    /** A two-minute video cast to the stand-in TV, which beats every 200 ms. */
    private fun playOnTv(): WKRemoteDevice {
        // Cleared first so a model left by an earlier test cannot satisfy the wait below.
        ControlHeartbeatHelper.instance.clearControlHeartbeatModel()
        // Heartbeats every 200 ms keep waits short and matter to the timing of the stop test.
        tv.heartbeatMillis = 200
        val device = foundTv(20)
        device.connect(app, object : ConnectDeviceListener { override fun onConnected() {} })
        // BYTES_PER_SECOND * 120 bytes make the TV report a 120 s video, the 120000 ms the wait
        // checks.
        val file = File(app.cacheDir, "play.mp4").apply { writeBytes(ByteArray(StandInTv.BYTES_PER_SECOND * 120)) }
        var cast = false
        device.castVideo(app, Video(LocalHttpServer.instance.getLocalVideoUrl(file.path), "clip"), object : CastListener {
            override fun onCastSuccess() { cast = true }
        }, "test")
        idleUntil("playing", 20) { cast && model.status == PlayingStatus.PLAYING && model.duration == 120000L }
        return device
    }

    private fun ball(launcher: MainActivity) =
        Shadow.extract<ShadowWindowManagerImpl>(launcher.windowManager).views.filterIsInstance<ControlBall>().firstOrNull()

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun ballShowsOverTheLauncherSnapsToTheEdgeAndATapOpensThePage() {
        playOnTv()
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ball = ball(launcher.get())!!
        // A drag of 60 px right and 200 px down; the release starts the snap.
        touch(ball, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(ball, MotionEvent.ACTION_MOVE, 160f, 300f)
        touch(ball, MotionEvent.ACTION_UP, 160f, 300f)
        // Target x is half the display width less half the ball width, e.g. a 720 px display and a
        // 48 px ball give 360 - 24 = 336.
        val edge = launcher.get().windowManager.defaultDisplay.width / 2 - DimensionUtils.dp2px(app, FloatDpadView.BALL_WIDTH) / 2
        idleUntil("snapped to the right edge", 20) { (ball.layoutParams as WindowManager.LayoutParams).x == edge }
        assertEquals(edge, app.getSharedPreferences("FloatViewParams", 0).getInt("X", 0))
        // A drag must not open the control page.
        assertNull(shadowOf(launcher.get()).nextStartedActivity)
        touch(ball, MotionEvent.ACTION_DOWN, 50f, 50f)
        // A 1 px move between down and up still counts as a tap and starts PlayControlActivity.
        touch(ball, MotionEvent.ACTION_UP, 51f, 51f)
        assertEquals(PlayControlActivity::class.java.name, shadowOf(launcher.get()).nextStartedActivity.component!!.className)
        launcher.pause()
        // Pausing the launcher takes the ball off the window manager.
        assertNull(ball(launcher.get()))
    }

    @Test
    fun pageFollowsHeartbeatsAndItsButtonsDriveTheTv() {
        val device = playOnTv()
        val page = Robolectric.buildActivity(PlayControlActivity::class.java).setup().get()
        fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
        fun press(id: Int, action: Int) = touch(page.findViewById(id), action, 0f, 0f)
        idleUntil("progress shown", 20) { text(R.id.duration) == "02:00" }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.play_control_layout).visibility)
        // between heartbeats the position moves on by itself
        manager.setCurrentDevice(manager.deviceStore.devices.first())
        val at = page.curPosition
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // 1000 ms of looper time advance the position by exactly 1000.
        assertEquals(at + 1000, page.curPosition)
        device.connect(app, object : ConnectDeviceListener { override fun onConnected() {} })
        // play / pause reach the TV, the next heartbeat names the new state
        assertEquals("暂停", text(R.id.button_stop))
        page.findViewById<View>(R.id.button_stop).performClick()
        idleUntil("paused", 20) { text(R.id.button_stop) == "播放" }
        // ff / fr jump 30 s
        val paused = page.curPosition
        page.findViewById<View>(R.id.ff).performClick()
        idleUntil("jumped ahead", 20) { model.position == paused + 30000 }
        page.findViewById<View>(R.id.fr).performClick()
        idleUntil("jumped back", 20) { model.position == paused }
        // a long press steps 1 s every 500 ms, the release seeks there
        page.findViewById<View>(R.id.ff).performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // 2000 ms at one 1 s step per 500 ms give four steps: paused + 4000.
        assertEquals(paused + 4000, page.curPosition)
        press(R.id.ff, MotionEvent.ACTION_UP)
        idleUntil("seeked", 20) { model.position == paused + 4000 }
        // the volume buttons send what the code sends: up plays, down pauses, repeated while held
        press(R.id.volume_up, MotionEvent.ACTION_DOWN)
        idleUntil("volume up played", 20) { text(R.id.button_stop) == "暂停" }
        press(R.id.volume_up, MotionEvent.ACTION_UP)
        press(R.id.volume_down, MotionEvent.ACTION_DOWN)
        idleUntil("volume down paused", 20) { text(R.id.button_stop) == "播放" }
        press(R.id.volume_down, MotionEvent.ACTION_UP)
        page.finish()
    }

    @Test
    fun pageClosesAndBallHidesWhenTheTvStopsOrHeartbeatsStop() {
        val device = playOnTv()
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        var page = Robolectric.buildActivity(PlayControlActivity::class.java).setup().get()
        device.tryStopCast(app)
        idleUntil("page closed", 20) { page.isFinishing }
        // Once the page has closed after the stop, the ball is gone too.
        assertNull(ball(launcher.get()))
        // 6 s without a heartbeat count as stopped
        playOnTv()
        idleUntil("ball shown again", 20) { ball(launcher.get()) != null }
        page = Robolectric.buildActivity(PlayControlActivity::class.java).setup().get()
        manager.setCurrentDevice(manager.deviceStore.devices.first())
        Thread.sleep(300) // a heartbeat already on its way lands; then the last one, as CastManager hands it on
        // A final heartbeat delivered by hand starts the silence countdown at a known point on the
        // main looper clock.
        ControlHeartbeatHelper.instance.onMediaHeartBeat(PlayingStatus.PLAYING, 0, 120000, false)
        // 5500 ms is under the 6 s limit, so the page stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500))
        assertTrue(!page.isFinishing)
        // 5500 + 600 = 6100 ms exceeds 6 s, so the page finishes and the ball is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(page.isFinishing && ball(launcher.get()) == null)
        launcher.pause()
    }

    @Test
    fun adAreaShowsTheStandInAdAndItsCloseOpensNoPage() {
        // Started here rather than in a tearDown, so the finally below stops it and clears
        // baseUrl.
        val backend = startBackend()
        try {
            playOnTv()
            val page = Robolectric.buildActivity(PlayControlActivity::class.java).setup().get()
            val ad = page.findViewById<ViewGroup>(R.id.control_ad_gdt)
            idleUntil("ad shown", 20) { (ad.getChildAt(0) as? TextView)?.text == "Ad csj-play-control" }
            assertEquals(View.VISIBLE, page.findViewById<View>(R.id.control_ad_layout).visibility)
            page.findViewById<View>(R.id.ad_close_layout).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "CLOSE_AD_PLAY_CONTROL_CLICK" })
            // Closing the ad logs its event and starts no activity.
            assertNull(shadowOf(page).nextStartedActivity)
            page.finish()
        } finally {
            backend.stop()
            ApiClient.baseUrl = null
        }
    }
}
