package com.torvizo.wkcast.device.discover

import com.torvizo.wkcast.device.media.Media

/**
 * Result of a cast. Devices report onCastSuccess / onCastFailure; listeners that override the
 * short names (onSuccess / onFailure) get them through the defaults.
 */
interface CastListener {
    fun onCastStart() {}
    fun onCastSuccess() = onSuccess()
    fun onCastFailure(media: Media, errorCode: Int) = onFailure(media, errorCode)
    fun onSuccess() {}
    fun onFailure(media: Media, errorCode: Int) {}
    fun onCancel() {}
}
