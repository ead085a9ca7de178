/*
 * Exercises device discovery, connecting and casting against StandInTv, one TV endpoint shared by
 * every test in the class, started lazily on first access and ended once after all tests. Casts go
 * through castAndWait, which sends a video or other media to a device and idles the main looper
 * until the Result listener records an outcome string such as "success" or "failure" plus a code.
 * Files written into the cache directory are served to the TV through LocalHttpServer, whose
 * routing, ranges and errors get a test of their own. The remaining tests cover ProtocolMessage
 * framing, parsing of discovery packets, the phone device's history and the device-picking dialog.
 */
package com.torvizo.wkcast.device

import android.os.Looper
import android.widget.ListView
import com.connectsdk.core.MediaInfo
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.connectsdk.service.AirPlayService
import com.connectsdk.service.DLNAService
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.config.ServiceDescription
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.closeHomes
import com.torvizo.wkcast.dbmodel.CastVideoDBHelper
import com.torvizo.wkcast.dbmodel.CastVideoHistory
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.discover.ConnectDeviceListener
import com.torvizo.wkcast.device.discover.Device
import com.torvizo.wkcast.device.discover.DiscoveryManager
import com.torvizo.wkcast.device.impl.connectsdk.ConnectDevice
import com.torvizo.wkcast.device.impl.wkremote.PacketParser
import com.torvizo.wkcast.device.impl.wkremote.WKRemoteDevice
import com.torvizo.wkcast.device.media.AudioMedia
import com.torvizo.wkcast.device.media.ImageMedia
import com.torvizo.wkcast.device.media.Media
import com.torvizo.wkcast.device.media.Video
import com.torvizo.wkcast.http.server.LocalHttpServer
import com.torvizo.wkcast.playcontrol.ControlHeartbeatHelper
import com.torvizo.wkcast.util.SharedPrefsHelper
import com.torvizo.wkhelper.common.ProtocolMessage
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.torvizo.stubs.tv.StandInTv
import com.torvizo.wkcast.foundTv
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.startHome
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    companion object {
        /**
         * Because of lazy, the TV only begins when something first touches tv; tests that need it
         * call tv.toString() purely to force that start.
         */
        val tv: StandInTv by lazy { StandInTv(12104, "Stand-in TV").begin() }

        @AfterClass
        @JvmStatic
        fun endTv() = tv.end()
    }

    private val app get() = CastApplication.getInstance()
    private val manager get() = CastManager.DeviceManager.getInstance()

    @After
    fun tearDown() = closeHomes()

    /**
     * Each byte holds its index truncated to a byte, so a range read can be checked against known
     * content: bytes 10 to 19 hold the values 10 to 19.
     */
    private fun file(name: String, size: Int) = File(app.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    /**
     * One listener serves both casting and connecting, so outcome holds whichever callback fired
     * last; tests set it back to null before reusing it.
     */
    private class Result : CastListener, ConnectDeviceListener {
        var outcome: String? = null
        override fun onCastSuccess() { outcome = "success" }
        override fun onCastFailure(media: Media, errorCode: Int) { outcome = "failure $errorCode" }
        override fun onConnected() { outcome = "connected" }
        override fun onPairingRequired() { outcome = "pairing" }
        override fun onFailed() { outcome = "failed" }
    }

    private fun tvDevice(): WKRemoteDevice {
        // Touching tv starts it before foundTv looks for it.
        tv.toString()
        return foundTv()
    }

    private fun castAndWait(media: Media, device: Device = manager.currentDevice!!): String {
        val result = Result()
        // Videos go through castVideo with a key string, every other media through castMedia.
        if (media is Video) device.castVideo(app, media, result, "test") else device.castMedia(app, media, result)
        idleUntil("cast result") { result.outcome != null }
        return result.outcome!!
    }

    @Test
    fun deviceDialogListsTvAndPhoneAndPickingSwitchesTheCurrentDevice() {
        tv.toString()
        val activity = startHome().get()
        DeviceDialogFragment().show(activity.supportFragmentManager, "device_dialog")
        // The dialog is shown asynchronously; idling the main looper commits the fragment so its
        // view exists.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("device_dialog") as DeviceDialogFragment
        val list = dialog.view!!.findViewById<ListView>(R.id.device_list)
        fun names() = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        idleUntil("TV listed") { names().contains("Stand-in TV") }
        // The phone's own entry comes first, its label ending in the local-device suffix.
        assertTrue(names().first().endsWith("本机"))
        list.performItemClick(null, names().indexOf("Stand-in TV"), 0)
        // Waiting for the TV to record the phone's name shows a connection was really made, not
        // just a selection in the list.
        idleUntil("hello reached the TV") { tv.phoneName == "WkCast" }
        assertTrue(manager.currentDevice is WKRemoteDevice)
        // Picking a device dismisses the dialog.
        assertTrue(!dialog.isAdded)

        val again = DeviceDialogFragment()
        var selected = false
        again.setOnDeviceSelectedListener(object : DeviceDialogFragment.OnDeviceSelectedListener {
            override fun onDeviceSelected() { selected = true }
        }).show(activity.supportFragmentManager, "device_dialog2")
        shadowOf(Looper.getMainLooper()).idle()
        val list2 = again.view!!.findViewById<ListView>(R.id.device_list)
        // The current device is shown with a check mark prefix.
        assertTrue((0 until list2.adapter.count).map { list2.adapter.getItem(it).toString() }.contains("✓ Stand-in TV"))
        // Row 0 is the phone, so clicking it switches back from the TV and fires the selection
        // listener.
        list2.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(selected && manager.currentDevice is PhoneDevice)
    }

    @Test
    fun castVideoImageAndAudioToTheTvAndReportFailures() {
        val device = tvDevice()
        device.connect(app, Result())
        val server = LocalHttpServer.instance
        val video = file("v.mp4", 40000)
        assertEquals("success", castAndWait(Video(server.getLocalVideoUrl(video.path), "clip")))
        // The TV fetched all 40000 bytes of the file from LocalHttpServer, with the content type
        // the server gave it.
        assertEquals(40000L to "video/mp4", tv.fetchedBytes to tv.fetchedType)
        assertEquals("success", castAndWait(ImageMedia(server.getLocalImageUrl(file("p.png", 500).path, "image/png"))))
        // lastKind is the kind the TV was told for the cast, and it differs between the image and
        // audio casts.
        assertEquals(273 to "image/png", tv.lastKind to tv.fetchedType)
        val song = file("s.mp3", 3000)
        assertEquals("success", castAndWait(AudioMedia(server.getLocalMusicUrl(song.path), "song", "", "me")))
        assertEquals(277 to "audio/mpeg", tv.lastKind to tv.fetchedType)
        // the TV cannot read the media: it answers without "success"
        assertEquals("failure 200", castAndWait(Video(server.getLocalVideoUrl("/no/such/file"), "gone")))
        // nothing listens on the TV's HTTP port
        tv.stop()
        try {
            // Port 1 has no listener and the TV is stopped, so only the failure prefix is checked;
            // the code depends on how the connection fails.
            assertTrue(castAndWait(Video("http://127.0.0.1:1/x.mp4", "x")).startsWith("failure"))
        } finally {
            // The finally restarts the shared TV so later tests in the class still find it.
            tv.start(5000, false)
        }
    }

    @Test
    fun heartbeatsReachTheStatusListenersOnTheMainThread() {
        // A 100 ms heartbeat makes status changes arrive quickly; the value is set back to 3000 at
        // the end because tv is shared.
        tv.heartbeatMillis = 100
        val device = tvDevice()
        device.connect(app, Result())
        val beats = ArrayList<String>()
        manager.addMediaStatusListener(object : MediaStatusListener {
            override fun onMediaHeartBeat(status: PlayingStatus, position: Long, duration: Long, supportVolume: Boolean) {
                // Asserting inside the listener checks the thread of every single heartbeat
                // callback.
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                beats.add("$status/$duration")
            }
        })
        // The duration in the expected heartbeat, 30000, is what the TV reports for this cast.
        castAndWait(Video(LocalHttpServer.instance.getLocalVideoUrl(file("h.mp4", 480000).path), "beat"))
        idleUntil("heartbeat") { beats.contains("PLAYING/30000") }
        // ControlHeartbeatHelper keeps the model of the last heartbeat, so its status follows what
        // the listener received.
        assertEquals(PlayingStatus.PLAYING, ControlHeartbeatHelper.instance.getControlHeartbeatModel()!!.status)
        manager.player.pause()
        // beats.last() is checked rather than contains, since earlier PLAYING beats stay in the
        // list.
        idleUntil("paused") { beats.last() == "PAUSED/30000" }
        device.tryStopCast(app)
        // After stopping, the reported duration drops to 0.
        idleUntil("stopped") { beats.last() == "STOPPED/0" }
        assertEquals(PlayingStatus.STOPPED, ControlHeartbeatHelper.instance.getControlHeartbeatModel()!!.status)
        tv.heartbeatMillis = 3000
    }

    @Test
    fun dlnaAndAirPlayAreFoundConnectedWithPairingCastToAndStopped() {
        tv.toString()
        // Restarting discovery forces a fresh search, so the TV's DLNA and AirPlay services are
        // found within this test.
        app.discoveryManager.apply { stop(); start() }
        idleUntil("DLNA and AirPlay found") { manager.deviceStore.devices.count { it is ConnectDevice } == 2 }
        val (dlna, airPlay) = listOf("DLNA", "AirPlay").map { id -> manager.deviceStore.devices.first { it is ConnectDevice && it.getServiceName() == id } }
        // Before any connect, a DLNA cast ends in failure -1.
        assertEquals("failure -1", castAndWait(Video("http://127.0.0.1/none.mp4", "v"), dlna))
        val result = Result()
        airPlay.connect(app, result)
        idleUntil("pairing asked") { result.outcome == "pairing" }
        // result.apply sets outcome back to null before each call, so the wait only sees this
        // call's callback.
        airPlay.connectWithPin(app, "0000", result.apply { outcome = null })
        idleUntil("wrong pin refused") { result.outcome == "failed" }
        airPlay.connectWithPin(app, tv.pin, result.apply { outcome = null })
        idleUntil("paired") { result.outcome == "connected" }
        // Completing the pairing makes AirPlay the current device; DLNA is then connected with the
        // same Result.
        assertTrue(manager.currentDevice === airPlay)
        dlna.connect(app, result.apply { outcome = null })
        idleUntil("DLNA connected") { result.outcome == "connected" }
        val server = LocalHttpServer.instance
        assertEquals("success", castAndWait(Video(server.getLocalVideoUrl(file("d.mp4", 32000).path), "v"), dlna))
        assertEquals(32000L, tv.fetchedBytes)
        assertEquals("success", castAndWait(AudioMedia(server.getLocalMusicUrl(file("d.mp3", 100).path), "s", "", "a"), dlna))
        assertEquals("success", castAndWait(ImageMedia(server.getLocalImageUrl(file("d.png", 10).path, "image/png")), dlna))
        assertEquals("image/png", tv.fetchedType)
        dlna.tryStopCast(app)
        dlna.disconnect()
        // disconnect takes effect at once, with no waiting, as the immediate isConnected check
        // shows.
        assertTrue(!dlna.isConnected())
    }

    @Test
    fun aServiceSharingAProviderClassIsFoundTooAndEveryLaunchErrorIsReported() {
        tv.toString()
        // Stopping the app's own discovery and draining its callbacks first means anything new in
        // the store after this comes from the second manager.
        app.discoveryManager.stop()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        val before = manager.deviceStore.devices.toList()
        val discovery = DiscoveryManager()
        // Both registrations name SSDPDiscoveryProvider; the wait below passes only if AirPlay is
        // still found when its provider class is shared with DLNA.
        discovery.registerDeviceService(app, DLNAService::class.java, DLNAService.discoveryFilter(), SSDPDiscoveryProvider::class.java)
        discovery.registerDeviceService(app, AirPlayService::class.java, AirPlayService.discoveryFilter(), SSDPDiscoveryProvider::class.java)
        discovery.start()
        try {
            idleUntil("AirPlay found by the shared provider") { manager.deviceStore.devices.any { it !in before && it.getServiceName() == "AirPlay" } }
        } finally {
            discovery.stop()
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            // Devices added here are removed so later tests see the store as it was before.
            manager.deviceStore.devices.filter { it !in before }.forEach { manager.deviceStore.remove(it) }
        }
        // a launch error whose payload is an IllegalArgumentException of another message
        val service = object : DeviceService(ServiceDescription("DLNA", "127.0.0.1", 9, "fake")), MediaPlayer {
            override fun isConnected() = true
            // playMedia reports an error at once whose cause is an IllegalArgumentException; both
            // the image and the video cast must surface it as failure with the error's code, 500.
            override fun playMedia(info: MediaInfo, shouldLoop: Boolean, launch: MediaPlayer.LaunchListener) =
                launch.onError(ServiceCommandError(500, "bad", IllegalArgumentException("Unsupported URL")))
        }
        val device = ConnectDevice("127.0.0.1", service)
        assertEquals("failure 500", castAndWait(ImageMedia("http://127.0.0.1/p.png"), device))
        assertEquals("failure 500", castAndWait(Video("http://127.0.0.1/v.mp4", "v"), device))
    }

    @Test
    fun aTvFoundTwiceEachTimeWithItsOwnAddressIsOneTv() {
        // Each call builds a new message from the same address and port, and parses it into a new
        // device.
        fun found() = PacketParser.parse(ProtocolMessage.create(InetAddress.getByName("127.0.0.1"), 12305))!!
        val (first, again) = found() to found()
        // Comparing pairs checks equals and hashCode together: two parses of the same TV must
        // count as one device.
        assertEquals(first to first.hashCode(), again to again.hashCode())
    }

    @Test
    fun phoneRecordsVideoHistoryAndPushesAndRefusesOtherMedia() {
        // The phone is the first device in the store.
        val phone = manager.deviceStore.devices.first() as PhoneDevice
        val result = Result()
        phone.connect(app, result)
        assertEquals("connected", result.outcome)
        // PUSH_VIDEO_SUCCESS is read before casting, so the check holds whatever count earlier
        // tests left.
        val pushes = SharedPrefsHelper.getPreference(app, "PUSH_VIDEO_SUCCESS", 0) as Int
        phone.castVideo(app, Video("http://127.0.0.1/v.mp4", "clip", pageUrl = "http://127.0.0.1/page", videoPic = "http://127.0.0.1/icon.png"), result, "k")
        assertEquals(pushes + 1, SharedPrefsHelper.getPreference(app, "PUSH_VIDEO_SUCCESS", 0))
        // History is looked up by the page URL.
        val history = CastVideoDBHelper.getVideoHistoryByMD5(app, "http://127.0.0.1/page")!!
        assertEquals("http://127.0.0.1/icon.png" to "clip", history.videoPic to history.videoTitle)
        phone.castVideo(app, Video("http://127.0.0.1/v.mp4", "again", pageUrl = "http://127.0.0.1/page"), result, "k")
        // A second cast of the same page updates the existing row, so there is still one entry for
        // it.
        assertEquals(1, CastVideoDBHelper.getAllVideoHistory(app)!!.count { it.videoUrl == "http://127.0.0.1/page" })
        // An entry with an empty page URL is refused.
        assertEquals(false, CastVideoDBHelper.saveVideoHistory(app, CastVideoHistory(null, "", "no page", true, 0L)))
        phone.castMedia(app, ImageMedia("http://127.0.0.1/p.png"), result)
        // Non-video media on the phone shows a toast instead of casting.
        assertEquals(app.getString(R.string.only_support_play_video), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun localHttpServerRoutesRangesAndErrors() {
        val server = LocalHttpServer.instance
        val client = OkHttpClient()
        fun get(url: String, vararg headers: Pair<String, String>) = client.newCall(Request.Builder().url(url)
            .apply { headers.forEach { header(it.first, it.second) } }.build()).execute()
        val video = file("r.mp4", 1000)
        val url = server.getLocalVideoUrl(video.path)
        val whole = get(url)
        assertEquals(200 to 1000, whole.code() to whole.body()!!.bytes().size)
        val part = get(url, "Range" to "bytes=10-19")
        assertEquals(206 to "bytes 10-19/1000", part.code() to part.header("Content-Range"))
        assertArrayEquals(ByteArray(10) { (it + 10).toByte() }, part.body()!!.bytes())
        val end = get(url, "Range" to "bytes=990-1999")
        // bytes=990-1999 runs past the end, so the server clips it to the last byte, 999, giving
        // 10 bytes.
        assertEquals("bytes 990-999/1000" to 10, end.header("Content-Range") to end.body()!!.bytes().size)
        // a file the app did not hand out is not served
        file("o.mp4", 10)
        // o.mp4 exists on disk but was never handed out through a get*Url call, so a URL naming it
        // gets 404.
        assertEquals(404, get(url.replace("r.mp4", "o.mp4")).code())
        // A range starting at the file's length, 1000, begins after the last byte, 999, hence 416.
        assertEquals(416, get(url, "Range" to "bytes=1000-").code())
        // Sending back the full response's ETag yields 304.
        assertEquals(304, get(url, "If-None-Match" to whole.header("ETag")!!).code())
        // The content type follows the kind of URL handed out, not the file name: the same r.mp4
        // is served as audio/mpeg here and as the given image/gif next.
        assertEquals("audio/mpeg", get(server.getLocalMusicUrl(video.path)).header("Content-Type"))
        assertEquals("image/gif", get(server.getLocalImageUrl(video.path, "image/gif")).header("Content-Type"))
        // A temp m3u8 file is served at the URL registerTempM3u8File returns.
        assertEquals("#EXTM3U", get(server.registerTempM3u8File(file("t.m3u8", 0).apply { writeText("#EXTM3U") })).body()!!.string())
        // Redirects are not followed so the 302 and its Location header can be read; the space in
        // the target comes back unencoded.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(server.getRedirectUrl("http://127.0.0.1/a b")).build()).execute()
        assertEquals(302 to "http://127.0.0.1/a b", redirect.code() to redirect.header("Location"))
        // the proxy fetches the registered URL with its stored headers
        val proxied = get(server.getLocalProxyVideo(url, "{\"Range\":\"bytes=0-3\"}"))
        // The stored header asks for bytes 0 to 3, so the proxied answer is 206 with 4 bytes.
        assertEquals(206 to 4, proxied.code() to proxied.body()!!.bytes().size)
        assertEquals(404, get(url.substringBefore("/localvideo") + "/other").code())
        // An unknown video id on the proxy route is a 404 too.
        assertEquals(404, get(url.substringBefore("/localvideo") + "/localproxy?videoid=none").code())
    }

    @Test
    fun protocolMessageFramingRoundTripsAndRejectsShortPackets() {
        val to = InetAddress.getByName("127.0.0.1")
        val msg = ProtocolMessage.create(to, 12305).apply { setCommand(2086); setSeq(0x140); setSourcePort(12104); setPayload("hi".toByteArray()) }
        // copyOf(1024) pads the packet with zeros as a receive buffer would, so the parse has to
        // take the payload length from the header rather than from the buffer's size.
        val buffer = msg.toBytes().copyOf(1024)
        val read = ProtocolMessage.create(to, 9, buffer)!!
        // The header's upper 16 bits are checked alongside the fields set above.
        assertEquals(listOf(2086, 0x140, 12104, 2, 1321), listOf(read.command, read.seq, read.sourcePort, read.payloadLength, read.header shr 16))
        assertEquals("hi", String(read.payload))
        // The first eight bytes are pinned exactly, so any change in how the header is written
        // breaks this.
        assertArrayEquals(byteArrayOf(0x05, 0x29, 0, 0x26, 0, 0, 0x08, 0x26), msg.toBytes().copyOf(8))
        // Both a packet cut to 21 bytes and a bare 10-byte buffer parse to null rather than
        // throwing.
        assertNull(ProtocolMessage.create(to, 9, msg.toBytes().copyOf(21)))
        assertNull(ProtocolMessage.create(to, 9, ByteArray(10)))
    }
}
