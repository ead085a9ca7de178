/*
 * Casts media to a remote receiver that discovery found. connect sends one UDP protocol message
 * with the app name and reports success right away, without waiting for a reply. Casting and
 * stopping each build a JSON document around an Android intent and POST it over HTTP to the
 * receiver's address and port. The HTTP reply is then mapped onto listener callbacks and analytics
 * events. The service given to the constructor is the only state: it supplies the address and port
 * for every request and decides equality.
 */
package com.torvizo.wkcast.device.impl.wkremote

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.torvizo.wkcast.R
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.config.HttpClient
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.config.http.TextHttpResponseHandler
import com.torvizo.wkcast.device.CastManager.DeviceManager
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.discover.ConnectDeviceListener
import com.torvizo.wkcast.device.discover.Device
import com.torvizo.wkcast.device.media.AudioMedia
import com.torvizo.wkcast.device.media.ImageMedia
import com.torvizo.wkcast.device.media.Media
import com.torvizo.wkcast.device.media.Video
import com.torvizo.wkhelper.common.Constants
import com.torvizo.wkhelper.common.ProtocolMessage
import com.torvizo.wkhelper.common.StatusCodes
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

/**
 * getRemoteUrl fills the two placeholders with the host address and then the port; the query
 * string is the same for every request.
 */
private const val DEVICE_URI = "http://%s:%s?action=intent&from=qcast"

/**
 * The superclass gets the service's host address string and name; wkService is read here but never
 * replaced.
 */
class WKRemoteDevice(service: CastDevice) : Device(service.address.hostAddress, service.name) {

    val wkService: CastDevice = service

    override fun getAddress(): InetAddress? = wkService.address

    /**
     * Nothing here waits on the network: onConnected, the listener and the history entry all run
     * right after the packet is handed to UdpClient, so the device counts as connected even if the
     * datagram is lost.
     */
    override fun connect(context: Context, listener: ConnectDeviceListener) {
        // The packet goes to the fixed service port from Constants, not to the port used for the
        // HTTP cast requests.
        val packet = ProtocolMessage.create(wkService.address, Constants.CODE_SERVICE_PORT)
        packet.setCommand(2086)
        packet.setSeq(UdpClient.getSeq())
        try {
            val obj = JSONObject()
            obj.put("name", context.getString(R.string.app_name))
            obj.put("channel", "quickcast")
            obj.put("dev", "android")
            // The payload is the UTF-8 bytes of a small JSON object holding the app label and
            // fixed channel and dev values.
            packet.setPayload(obj.toString().toByteArray(charset("UTF-8")))
        } catch (e: Exception) {
            // the message is sent without a payload
        }

        UdpClient.getInstance().send(packet)
        onConnected(context)
        listener.onConnected()
        DeviceManager.getInstance().getServiceHistory().add(wkService)
    }

    override fun connectWithPin(context: Context, pin: String, listener: ConnectDeviceListener) {
    }

    override fun isConnected(): Boolean {
        return true
    }

    override fun disconnect() {
    }

    override fun getServiceName(): String {
        return "wukong"
    }

    override fun getDescription(): String {
        return "wukong"
    }

    /**
     * Only video casts call Analytics before sending; castMedia records nothing up front.
     */
    override fun castVideo(ctx: Context, video: Video, listener: CastListener, statKey: String) {
        Analytics.onCastVideo(video.url)
        sendIntent(getRemoteUrl(), getMediaIntent(video), listener, video, ctx)
    }

    override fun castMedia(ctx: Context, media: Media, listener: CastListener) {
        sendIntent(getRemoteUrl(), getMediaIntent(media), listener, media, ctx)
    }

    override fun tryStopCast(ctx: Context) {
        // With null media and a null listener, a reply to the stop request only adds a history
        // entry and calls nothing else.
        sendIntent(getRemoteUrl(), getStopIntent(), null, null, ctx)
    }

    /**
     * Sends postData as the body of a text/json POST; every outcome arrives asynchronously through
     * the handler below.
     */
    private fun sendIntent(url: String, postData: String, listener: CastListener?, media: Media?, context: Context) {
        HttpClient.getInstance().post(url, RequestBody.create(MediaType.parse("text/json;charset=utf-8"), postData), object : TextHttpResponseHandler() {
            override fun onSuccess(status: Int, headers: Array<Header>?, contentStr: String?) {
                // Any successful HTTP response adds the service to history, even when the body
                // then counts as a failure.
                DeviceManager.getInstance().getServiceHistory().add(wkService)
                // Success depends only on the body containing the substring "success", not on the
                // status code; a null body counts as failure.
                if (contentStr != null && contentStr.contains("success")) {
                    if (media is Video) {
                        Analytics.onEvent(context, "push_video_to_wkserver_succeed2")
                    } else if (media is AudioMedia) {
                        Analytics.onEvent(context, "push_audio_to_wkserver_succeed")
                    } else if (media is ImageMedia) {
                        Analytics.onEvent(context, "push_iamge_to_wkserver_succeed")
                    }
                    listener?.onCastSuccess()
                } else {
                    // For the stop request (null media), a body without "success" logs no event
                    // and calls no listener.
                    if (media != null) {
                        if (media is Video) {
                            Analytics.onEvent(context, "push_video_to_wkserver_failed2")
                        } else if (media is AudioMedia) {
                            Analytics.onEvent(context, "push_audio_to_wkserver_failed")
                        } else if (media is ImageMedia) {
                            Analytics.onEvent(context, "push_iamge_to_wkserver_failed")
                        }
                        listener?.onCastFailure(media, status)
                    }
                }
            }

            override fun onFailure(status: Int, headers: Array<Header>?, contentStr: String?, e: Throwable?) {
                // Transport or HTTP failures report only the status to the listener and log no
                // analytics event.
                if (media != null) {
                    listener?.onCastFailure(media, status)
                }
            }
        })
    }

    override fun equals(other: Any?): Boolean {
        // Two devices are equal when their services have equal InetAddress values; port and name
        // are not compared.
        return other is WKRemoteDevice && other.wkService.address == wkService.address
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    private fun getRemoteUrl(): String {
        return String.format(DEVICE_URI, wkService.address.hostAddress, wkService.port)
    }

    /**
     * The media subtype picks the target component and extras, and the intent is then wrapped in a
     * one-entry launch script. Media that is none of the three subtypes leaves the intent with no
     * component and no extras.
     */
    private fun getMediaIntent(media: Media): String {
        val intent = Intent()
        when (media) {
            is Video -> {
                intent.component = ComponentName("com.torvizo.wkhelper",
                        "com.torvizo.wkhelper.pushscreen.PushScreenNewActivity")
                intent.putExtra("w", 274)
                intent.putExtra("v", media.url)
                intent.putExtra("ts", media.duration)
                intent.putExtra("n", media.title)
                // An empty header adds no "h" extra at all.
                if (media.header.isNotEmpty()) {
                    intent.putExtra("h", media.header)
                }
            }
            is ImageMedia -> {
                intent.component = ComponentName("com.torvizo.wkhelper", "com.torvizo.wkhelper.pushscreen.PushScreenNewActivity")
                intent.putExtra("w", 273)
                intent.putExtra("i", media.url)
            }
            is AudioMedia -> {
                intent.component = ComponentName("com.torvizo.wkhelper", "com.torvizo.wkhelper.pushscreen.PushScreenMusicActivity")
                intent.putExtra("w", 277)
                intent.putExtra("curMusic", media.url)
                intent.putExtra("n", media.title)
                intent.putExtra("position", 0)
                intent.putExtra("type", 279)
            }
        }
        val root = JSONObject()
        root.put("p", "com.torvizo.wkhelper")
        root.put("n", "")
        root.put("vf", "qcast")
        val script = JSONObject()
        script.put("m", StatusCodes.LaunchType.START_ACTIVITY.code)
        // toUri(0) turns the component and extras into one intent URI string, which is stored as
        // the script's "i" value.
        script.put("i", intent.toUri(0))
        val intents = JSONArray()
        intents.put(script)
        root.put("is", intents)
        return root.toString(0)
    }

    /**
     * Builds the same envelope as getMediaIntent, using the video component with only the "w"
     * extra and no media fields.
     */
    private fun getStopIntent(): String {
        val intent = Intent()
        intent.component = ComponentName("com.torvizo.wkhelper",
                "com.torvizo.wkhelper.pushscreen.PushScreenNewActivity")
        intent.putExtra("w", 275)
        val root = JSONObject()
        root.put("p", "com.torvizo.wkhelper")
        root.put("n", "")
        root.put("vf", "qcast")
        val script = JSONObject()
        script.put("m", StatusCodes.LaunchType.START_ACTIVITY.code)
        script.put("i", intent.toUri(0))
        val intents = JSONArray()
        intents.put(script)
        root.put("is", intents)
        return root.toString(0)
    }
}
