package com.torvizo.wkcast.live

/**
 * Type tags for LivePlayUrl; PlayLiveCallback tags every parsed source LIVE_PLAY_URL_TYPE.
 */
val AD_TYPE = 0
val LIVE_PLAY_URL_TYPE = 1
