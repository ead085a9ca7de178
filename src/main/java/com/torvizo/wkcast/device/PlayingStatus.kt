/*
 * Playback states of a cast: initial, playing, paused and stopped.
 */
package com.torvizo.wkcast.device

enum class PlayingStatus {
    INIT, PLAYING, PAUSED, STOPPED
}
