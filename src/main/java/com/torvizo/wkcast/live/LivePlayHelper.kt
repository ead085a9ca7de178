/*
 * Starts live playback by requesting the channel's sources from ApiClient, with PlayLiveCallback
 * handling the reply, and holds the failure toast that callback shows.
 */
package com.torvizo.wkcast.live

import android.support.v4.app.FragmentActivity
import android.widget.Toast
import com.torvizo.wkcast.R
import com.torvizo.wkcast.config.ApiClient

object LivePlayHelper {
    fun playLive(liveModel: LiveModel, activity: FragmentActivity, autoPlay: Boolean) {
        val liveId = liveModel.liveId
        // Parsing the response, checking for a device and opening the dialog all happen in
        // PlayLiveCallback.
        ApiClient.getLiveSource(liveId, PlayLiveCallback(liveModel, activity, autoPlay))
    }

    fun showLiveSourceFailed(activity: FragmentActivity) {
        Toast.makeText(activity, activity.getString(R.string.get_live_soure_failed), Toast.LENGTH_SHORT).show()
    }
}
