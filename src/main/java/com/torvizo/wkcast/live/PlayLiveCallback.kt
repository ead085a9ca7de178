/*
 * Handles the live-source response by turning a JSON object's data.source array into the model's
 * play URL list and then opening LiveSourceDialog. When no cast device is connected, a device
 * dialog opens first, and choosing a device opens LiveSourceDialog. A JSON array response, a
 * failed request, or a missing or empty source array ends in LivePlayHelper's failure toast
 * instead. The activity and autoPlay flag are only passed through to the dialogs.
 */
package com.torvizo.wkcast.live

import android.support.v4.app.FragmentActivity
import com.torvizo.wkcast.R
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.DeviceDialogFragment
import org.json.JSONArray
import org.json.JSONObject

internal class PlayLiveCallback : JsonHttpResponseHandler {
    private val liveModel: LiveModel
    private val activity: FragmentActivity
    private val autoPlay: Boolean

    constructor(liveModel: LiveModel, activity: FragmentActivity, autoPlay: Boolean) {
        this.liveModel = liveModel
        this.activity = activity
        this.autoPlay = autoPlay
    }

    override fun onSuccess(statusCode: Int, headers: Array<out Header>?, jsonObject: JSONObject?) {
        if (jsonObject != null) {
            val dataObject = jsonObject.optJSONObject("data")
            if (dataObject != null) {
                val sources = dataObject.optJSONArray("source")
                if (sources != null && sources.length() > 0) { // 0-ad 1-url
                    // The list is cleared only after a non-empty array is found, so a bad response
                    // keeps the earlier sources.
                    liveModel.livePlayUrlList.clear()
                    var i = 0
                    // length holds the last index: with 3 sources it is 2, so the loop visits 0, 1
                    // and 2 and leaves through the break at i == 2.
                    val length = sources.length() - 1
                    while (i <= length) {
                        val source = sources.optJSONObject(i)
                        if (source != null) {
                            // Null entries are skipped.
                            liveModel.livePlayUrlList.add(
                                LivePlayUrl(
                                    source.optString("url"),
                                    AD_TYPE, source.optString("name")))
                        }
                        if (i == length) {
                            break
                        }
                        ++i
                    }
                    // With no device connected, LiveSourceDialog opens only once one is picked in
                    // the device dialog.
                    if (!CastManager.DeviceManager.getInstance().isConnected(activity)) {
                        val deviceDialogFragment = DeviceDialogFragment()
                        val message = activity.getString(R.string.connect_first)
                        deviceDialogFragment
                            .setMessage(message)
                            .setOnDeviceSelectedListener(object : DeviceDialogFragment.OnDeviceSelectedListener {
                                override fun onDeviceSelected() {
                                    LiveSourceDialog.show(activity, liveModel, autoPlay)
                                }
                            })
                            .show(activity.supportFragmentManager, "device_dialog")
                    } else {
                        LiveSourceDialog.show(activity, liveModel, autoPlay)
                    }
                    // Returning here keeps the failure toast below from showing after a parse that
                    // succeeded.
                    return
                }
            }
        }
        // Reached when the body is null, has no data object, or data has no non-empty source
        // array.
        LivePlayHelper.showLiveSourceFailed(activity)
    }

    /**
     * A top-level array is not the expected shape, so it is handled as a failure.
     */
    override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
        LivePlayHelper.showLiveSourceFailed(activity)
    }

    /**
     * The status code and error are not checked, so every request failure shows the same toast.
     */
    override fun onFailure(statusCode: Int, headers: Array<out Header>?, errorResponse: String?, throwable: Throwable?) {
        LivePlayHelper.showLiveSourceFailed(activity)
    }
}
