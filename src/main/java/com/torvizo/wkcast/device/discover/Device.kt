package com.torvizo.wkcast.device.discover

import android.content.Context
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.media.Media
import com.torvizo.wkcast.device.media.Video
import java.net.InetAddress

/** A device the user can pick and cast to: the phone, a TV helper (wkremote) or a DLNA/AirPlay service. */
abstract class Device(val ipStr: String, val name: String) {
    abstract fun connect(context: Context, listener: ConnectDeviceListener)
    abstract fun connectWithPin(context: Context, pin: String, listener: ConnectDeviceListener)
    abstract fun disconnect()
    abstract fun isConnected(): Boolean
    abstract fun tryStopCast(ctx: Context)
    abstract fun castVideo(ctx: Context, video: Video, listener: CastListener, statKey: String)
    abstract fun castMedia(ctx: Context, media: Media, listener: CastListener)
    abstract fun getServiceName(): String
    abstract fun getDescription(): String

    /** The address heartbeats are matched against; only devices reached over UDP have one. */
    open fun getAddress(): InetAddress? = null

    /** Stops what the current device, when it is another one, is casting. */
    fun stopCast(ctx: Context) {
        val current = CastManager.DeviceManager.getInstance().getCurrentDevice()
        if (current != null && current != this) current.tryStopCast(ctx)
    }

    /** Stops the previous device's cast and makes this one the current device. */
    fun onConnected(ctx: Context) {
        stopCast(ctx)
        CastManager.DeviceManager.getInstance().setCurrentDevice(this)
    }
}
