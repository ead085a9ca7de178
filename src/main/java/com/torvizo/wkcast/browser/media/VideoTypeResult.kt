package com.torvizo.wkcast.browser.media

/** What CastMediaMetaData makes of a URL from its leading bytes and Content-Type. */
enum class VideoTypeResult {
    IS_VIDEO_M3U8, IS_VIDEO_MP4, IS_VIDEO_FLV, IS_VIDEO_OTHER, POSSIBlE_VIDEO, NOT_VIDEO
}
