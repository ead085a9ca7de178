package com.torvizo.wkcast.live

import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.torvizo.wkcast.R
import com.torvizo.wkcast.dbmodel.LiveDBHelper
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.media.Media
import com.torvizo.wkcast.device.media.Video

/**
 * The sources of a live channel: with autoPlay the first is cast at once; otherwise they are listed
 * and the one picked is cast. The play is saved to the live history.
 */
object LiveSourceDialog {
    fun show(activity: FragmentActivity, liveModel: LiveModel, autoPlay: Boolean) {
        val sources = liveModel.livePlayUrlList
        if (autoPlay) return play(activity, liveModel, sources[0])
        AlertDialog.Builder(activity)
                .setTitle(liveModel.liveName)
                .setItems(sources.map { it.name }.toTypedArray()) { _, which -> play(activity, liveModel, sources[which]) }
                .show()
    }

    private fun play(activity: FragmentActivity, liveModel: LiveModel, source: LivePlayUrl) {
        CastManager.DeviceManager.getInstance().cast(Video(source.url, liveModel.liveName), activity, object : CastListener {
            override fun onCastFailure(media: Media, errorCode: Int) {
                Toast.makeText(activity, activity.getString(R.string.cast_failure, errorCode.toString()), Toast.LENGTH_SHORT).show()
            }
        }, "play_live")
        liveModel.livePlayUrl = source.url
        LiveDBHelper.saveLiveHistory(activity, liveModel)
    }
}
