/*
 * Integer codes marking a live source entry as an ad (0) or play URL (1).
 */
package com.torvizo.wkcast.live

val AD_TYPE = 0
val LIVE_PLAY_URL_TYPE = 1
