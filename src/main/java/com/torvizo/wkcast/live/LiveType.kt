package com.torvizo.wkcast.live

/**
 * Default type for LiveModel. LiveClassify gives it to each channel, and LIVE_PLAY_URL_TYPE to its duplicate entry.
 */
val LIVE_TYPE = 0
