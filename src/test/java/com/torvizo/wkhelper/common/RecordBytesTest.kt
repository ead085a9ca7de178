/*
 * Round-trips AppInfo, DeviceInfo, SpaceInfo and VideoHeartBeatMsg through toBytes and fromBytes,
 * including non-ASCII text. It also checks that damaged bytes give null and that a truncated
 * heartbeat is still accepted.
 */
package com.torvizo.wkhelper.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordBytesTest {

    @Test
    fun recordsRoundTripThroughTheirBytes() {
        val app = AppInfo().apply { setAppName("投屏"); setPackageName("a.b"); setVersionName("1.0"); setVersionCode(7) }
        val appBack = AppInfo.fromBytes(app.toBytes())
        assertEquals(listOf("投屏", "a.b", "1.0", 7), listOf(appBack.appName, appBack.packageName, appBack.versionName, appBack.versionCode))

        val device = DeviceConstants.DeviceInfo().apply { setDeviceName("TV"); setModel("M1"); setProduct(null); setHost("h") }
        val deviceBack = DeviceConstants.DeviceInfo.fromBytes(device.toBytes())
        // The null product comes back as an empty string, not null.
        assertEquals(listOf("TV", "M1", "", "h"), listOf(deviceBack.deviceName, deviceBack.model, deviceBack.product, deviceBack.host))

        val space = SpaceInfo.fromBytes(SpaceInfo(2, 30, 40).toBytes())!!
        assertEquals(listOf(2, 30, 40), listOf(space.version, space.available, space.total))

        val beat = VideoHeartBeatMsg().apply {
            currentPosition = 5; totalDuration = 60; playState = VideoHeartBeatMsg.TYPE_PAUSE
            title = "片名"; version = VideoHeartBeatMsg.VERSION_EXT; code = 3; uri = "torvizo://danmuvideodetails/1"
        }
        val beatBack = VideoHeartBeatMsg.fromBytes(beat.toBytes())!!
        // TYPE_PAUSE reads back as 1, and the subtitle, never set, reads back as an empty string.
        assertEquals(listOf(5, 60, 1, "片名", "", 3), listOf(beatBack.currentPosition, beatBack.totalDuration,
            beatBack.playState, beatBack.title, beatBack.subtitle, beatBack.code))
        // isDanmuVideoDetails is read on the decoded message, so whatever it depends on must
        // survive encoding.
        assertEquals(true, beatBack.isDanmuVideoDetails)
    }

    @Test
    fun brokenBytesAreRefused() {
        // A 12-byte buffer of zeros does not decode to a SpaceInfo.
        assertNull(SpaceInfo.fromBytes(ByteArray(12)))
        val beat = VideoHeartBeatMsg().apply { title = "t" }.toBytes()
        // Changing only the fourth byte of a valid heartbeat is enough for fromBytes to give null.
        beat[3] = 0
        assertNull(VideoHeartBeatMsg.fromBytes(beat))
        // A heartbeat that ends after its subtitle still counts, as a success.
        val short = VideoHeartBeatMsg().apply { code = 9 }.toBytes().copyOf(40)
        assertEquals(true, VideoHeartBeatMsg.fromBytes(short)!!.isSuccess)
    }
}
