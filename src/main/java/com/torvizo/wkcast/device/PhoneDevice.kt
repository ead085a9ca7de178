/*
 * Treats the phone itself as a cast target that plays video locally. Connecting stops any current
 * cast through the inherited stopCast and reports success at once. Casting a video records
 * analytics, saves a history entry, bumps a success counter and then opens VideoAdActivity. Any
 * other media is refused with a toast.
 */
package com.torvizo.wkcast.device

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.torvizo.wkcast.R
import com.torvizo.wkcast.ad.VideoAdActivity
import com.torvizo.wkcast.dbmodel.CastVideoDBHelper
import com.torvizo.wkcast.dbmodel.CastVideoHistory
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.discover.ConnectDeviceListener
import com.torvizo.wkcast.device.discover.Device
import com.torvizo.wkcast.device.media.Media
import com.torvizo.wkcast.device.media.Video
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.util.SharedPrefsHelper

class PhoneDevice(var des: String, ipStr: String, name: String) : Device(ipStr, name) {
    override fun connect(context: Context, listener: ConnectDeviceListener) {
        stopCast(context)
        listener.onConnected()
    }

    override fun disconnect() {
    }

    override fun connectWithPin(context: Context, pin: String, listener: ConnectDeviceListener) {
    }

    /**
     * Always reports connected, because there is no remote link to lose.
     */
    override fun isConnected(): Boolean = true

    /**
     * Two phone devices count as equal when their ipStr values match, whatever their des or name.
     */
    override fun equals(other: Any?): Boolean {
        if (other is PhoneDevice) {
            return other.ipStr == ipStr
        }
        return false
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override fun tryStopCast(ctx: Context) {
    }

    override fun castVideo(ctx: Context, video: Video, listener: CastListener, statKey: String) {
        Analytics.recordVideoPush(video.url)
        val pageUrl = video.pageUrl
        val videoPic = video.videoPic
        val title = if (TextUtils.isEmpty(video.title)) ctx.getString(R.string.app_name) else video.title
        // History and the last-visited page preferences are written only when the video has a page
        // URL.
        if (!TextUtils.isEmpty(pageUrl)) {
            SharedPrefsHelper.putPreference(ctx, "lastvisitvidoepage", pageUrl)
            SharedPrefsHelper.putPreference(ctx, "lastvisitvideopagetitle", title)
            val current = System.currentTimeMillis()
            // The true flag and the current time in milliseconds are stored with the record.
            val record = CastVideoHistory(videoPic, pageUrl, title, true, current)
            CastVideoDBHelper.saveVideoHistory(ctx, record)
        }
        // The counter starts from 0 when it is absent, so a stored 4 becomes 5.
        val historyCount = SharedPrefsHelper.getPreference(ctx, "PUSH_VIDEO_SUCCESS", 0) as Int
        SharedPrefsHelper.putPreference(ctx, "PUSH_VIDEO_SUCCESS", historyCount + 1)
        // Playback goes to an activity on this phone rather than to a remote device.
        VideoAdActivity.start(ctx, video.url, video.title, video.referer, video.type)
    }

    /**
     * The listener is never called here, so callers get no completion for non-video media.
     */
    override fun castMedia(ctx: Context, media: Media, listener: CastListener) {
        Log.i("asmith", "castMedia")
        Toast.makeText(ctx, ctx.getString(R.string.only_support_play_video), Toast.LENGTH_SHORT).show()
    }

    /**
     * Service name and description return the same fixed string.
     */
    override fun getServiceName(): String {
        return "skylark"
    }

    override fun getDescription(): String {
        return "skylark"
    }
}
