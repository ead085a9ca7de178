/*
 * Callback for periodic playback status, position, duration and volume support.
 */
package com.torvizo.wkcast.device

public interface MediaStatusListener {
    fun onMediaHeartBeat(status: PlayingStatus, position: Long, duration: Long, supportVolume: Boolean);
}
