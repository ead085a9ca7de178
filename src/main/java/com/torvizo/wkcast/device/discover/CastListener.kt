package com.torvizo.wkcast.device.discover

import com.torvizo.wkcast.device.media.Media

/** Result of a cast: devices report onCastSuccess / onCastFailure. */
interface CastListener {
    fun onCastStart() {}
    fun onCastSuccess() {}
    fun onCastFailure(media: Media, errorCode: Int) {}
    fun onCancel() {}
}
