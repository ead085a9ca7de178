/*
 * Wraps a ConnectSDK DeviceService as an app Device, named after the service's friendly name.
 * Connecting goes through the service listener: connect installs one and calls connect(), while
 * connectWithPin installs another and sends the pairing key. Both report to a
 * ConnectDeviceListener. castMedia and castVideo build a MediaInfo and call playMedia only on a
 * connected service that implements MediaPlayer, turning a few errors into code -1. Services that
 * also implement MediaControl are registered with the shared media control manager. Equality
 * follows the service description.
 */
package com.torvizo.wkcast.device.impl.connectsdk

import android.content.Context
import com.connectsdk.core.MediaInfo
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.discover.ConnectDeviceListener
import com.torvizo.wkcast.device.discover.Device
import com.torvizo.wkcast.device.media.AudioMedia
import com.torvizo.wkcast.device.media.Media
import com.torvizo.wkcast.device.media.Video

class ConnectDevice(ipStr: String, ds: DeviceService) : Device(ipStr, ds.serviceDescription.friendlyName) {

    /**
     * Kept as a property so equals can compare another instance's service description.
     */
    val mainDeviceService: DeviceService = ds

    override fun connect(context: Context, listener: ConnectDeviceListener) {
        // Each call installs a fresh listener object bound to this call's context and
        // ConnectDeviceListener.
        mainDeviceService.setListener(object : DeviceService.DeviceServiceListener {
            override fun onConnectionSuccess(device: DeviceService?) {
                // The base class's onConnected runs before the caller is told.
                onConnected(context)
                listener.onConnected()
                // register media control for ConnectSDK device
                if (mainDeviceService is MediaControl) {
                    CastManager.DeviceManager.getInstance().getMediaControlManager().register(mainDeviceService)
                }
            }

            override fun onConnectionFailure(device: DeviceService?, error: Error?) {
                listener.onFailed()
            }

            override fun onPairingRequired(
                device: DeviceService?,
                pairingType: DeviceService.PairingType?,
                value: Any?
            ) {
                // The caller can then supply a PIN through connectWithPin, which sends it as the
                // pairing key.
                listener.onPairingRequired()
            }

        })
        mainDeviceService.connect()
    }

    override fun connectWithPin(context: Context, pin: String, listener: ConnectDeviceListener) {
        // Unlike connect, this listener ignores further pairing requests and registers no media
        // control on success.
        mainDeviceService.setListener(object : DeviceService.DeviceServiceListener {
            override fun onConnectionSuccess(device: DeviceService?) {
                onConnected(context)
                listener.onConnected()
            }

            override fun onConnectionFailure(device: DeviceService?, error: Error?) {
                listener.onFailed()
            }

            override fun onPairingRequired(
                device: DeviceService?,
                pairingType: DeviceService.PairingType?,
                value: Any?
            ) {
            }

        })
        // Sends the key instead of calling connect(), so it relies on a connection that connect
        // has already started.
        mainDeviceService.sendPairingKey(pin)
    }

    override fun isConnected(): Boolean {
        return mainDeviceService.isConnected()
    }

    /**
     * Any exception from the service's disconnect is swallowed, so callers never see it.
     */
    override fun disconnect() {
        try {
            mainDeviceService.disconnect()
        } catch (e: Exception) {}
    }

    // Cast to Connect devices, both AUDIO and VIDEO calls play method of MediaPlayer.
    override fun castMedia(ctx: Context, media: Media, listener: CastListener) {
        // Only AudioMedia gets a title and description; other media carry just the URL and MIME
        // type.
        val builder = MediaInfo.Builder(media.url, media.mimeType)
        if (media is AudioMedia) {
            builder.setTitle(media.title).setDescription(media.description)
        }
        val mediaInfo = builder.build()
        // A disconnected service fails at once with -1, and playMedia is never called.
        if (!isConnected()) {
            listener.onCastFailure(media, -1)
        } else if (mainDeviceService is MediaPlayer) {
            mainDeviceService.playMedia(mediaInfo, false, object : MediaPlayer.LaunchListener {
                override fun onSuccess(mediaLaunchObject: MediaPlayer.MediaLaunchObject) {
                    listener.onCastSuccess()
                }

                override fun onError(error: ServiceCommandError) {
                    // An IllegalArgumentException with any other message is passed on with its
                    // code, like the other errors.
                    if (error.payload != null && error.payload is IllegalArgumentException
                        && (error.payload as IllegalArgumentException).message == "Input Description is null") {
                        // Only this payload message is reported as a plain failure
                        listener.onCastFailure(media, -1)
                    } else if (error.code == 8978) {
                        // Code 8978 is reported as a plain failure
                        listener.onCastFailure(media, -1)
                    } else {
                        // Every other error passes its own code through, so the listener can tell
                        // these cases apart from the -1 ones.
                        listener.onCastFailure(media, error.code)
                    }
                }
            })
        }
    }

    override fun castVideo(ctx: Context, video: Video, listener: CastListener, statKey: String) {
        // Recorded before the connection check, so failed attempts also set the cast URL.
        Analytics.setCastUrl(video.url)
        // Video carries its title and duration instead of the description that castMedia sets for
        // audio.
        val mediaInfo = MediaInfo.Builder(video.url, video.mimeType)
            .setTitle(video.title).setDuration(video.duration).build()
        if (!isConnected()) {
            listener.onCastFailure(video, -1)
        } else {
            // Logged only when connected, after the URL but before the launch result is known.
            Analytics.onEvent(ctx, "play_video")
            if (mainDeviceService is MediaPlayer) {
                mainDeviceService.playMedia(mediaInfo, false, object : MediaPlayer.LaunchListener {
                    override fun onSuccess(mediaLaunchObject: MediaPlayer.MediaLaunchObject) {
                        listener.onCastSuccess()
                        Analytics.onEvent(ctx, "play_video_succeed")
                    }
                    override fun onError(error: ServiceCommandError) {
                        if (error.payload != null && error.payload is IllegalArgumentException
                            && (error.payload as IllegalArgumentException).message == "Input Description is null") {
                            // Only this payload message is reported as a plain failure; other ones
                            // take the last path
                            listener.onCastFailure(video, -1)
                        } else if (error.code == 8978) {
                            // Code 8978 is reported as a plain failure
                            listener.onCastFailure(video, -1)
                        } else {
                            // Only this path records error details; the two -1 paths send no
                            // analytics.
                            Analytics.onEvent(ctx, "play_video_failed")
                            Analytics.setErrorCode(error.code)
                            Analytics.setFailedUrl(video.url)
                            Analytics.setErrorMessage(error.message)
                            listener.onCastFailure(video, error.code)
                        }
                    }
                })
                // Registration happens right after playMedia is issued, without waiting for
                // onSuccess.
                if (mainDeviceService is MediaControl) {
                    CastManager.DeviceManager.getInstance().getMediaControlManager().register(mainDeviceService)
                }
            }
        }
    }

    override fun tryStopCast(ctx: Context) {
        if (isConnected()) {
            if (mainDeviceService is MediaControl) {
                // Sent with no response listener; does nothing unless the service is connected and
                // implements MediaControl.
                mainDeviceService.stop(null)
            }
        }
    }

    override fun getDescription(): String {
        // Serialises the service as JSON indented by 4 spaces.
        return mainDeviceService.toJSONObject().toString(4)
    }

    override fun getServiceName(): String {
        return mainDeviceService.serviceName
    }

    override fun equals(other: Any?): Boolean {
        if (other is ConnectDevice) {
            // Two wrappers with equal service descriptions are equal, whatever their address or
            // name.
            return other.mainDeviceService.serviceDescription == this.mainDeviceService.serviceDescription
        }
        return false
    }

}
