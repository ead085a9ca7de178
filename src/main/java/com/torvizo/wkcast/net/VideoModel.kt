package com.torvizo.wkcast.net

import android.text.TextUtils

/**
 * A video tile of the home page: its cover (pic), the page it opens (router), and two tags on the
 * cover, its sign on the left and its show time on the right.
 */
class VideoModel(val name: String, val pic: String, val router: String, showtime: String, val desc: String, sign: String) {
    val leftTag = sign
    val rightTag = showtime

    fun isValid() = !TextUtils.isEmpty(pic) && !TextUtils.isEmpty(router)
}
