package com.torvizo.wkcast.live

/**
 * Default type for LiveModel. LiveClassify writes 0 directly, and 1 for its duplicate entry.
 */
val LIVE_TYPE = 0
