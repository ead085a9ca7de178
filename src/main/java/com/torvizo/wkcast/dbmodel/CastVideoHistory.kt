package com.torvizo.wkcast.dbmodel

import com.torvizo.wkcast.util.Miscellaneous

/** A cast video in the history: its picture, page URL (the key, by MD5), title and time. */
class CastVideoHistory() : WkSugarRecord() {
    var videoPic: String? = null
    var videoUrl: String = ""
    var videoTitle: String = ""
    var isValid = false
    var md5: String = ""
    var time = 0L

    constructor(videoPic: String?, videoUrl: String, videoTitle: String, isValid: Boolean, time: Long) : this() {
        this.videoPic = videoPic
        this.videoUrl = videoUrl
        this.videoTitle = videoTitle
        this.isValid = isValid
        this.md5 = Miscellaneous.string2md5(videoUrl.trim())
        this.time = time
    }

    fun checkRight(): Boolean = videoUrl.isNotEmpty()
}
