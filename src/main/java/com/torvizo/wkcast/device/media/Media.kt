package com.torvizo.wkcast.device.media

/** Something to cast: its URL, MIME type and title. */
open class Media(val url: String, val mimeType: String, val title: String)

/**
 * A video. videoPic is the picture kept with the cast history (the page's icon), as in
 * PlayVideoStatus; duration is where playback starts on the TV, in ms.
 */
class Video(url: String, title: String, val referer: String? = null, val header: String = "",
            val pageUrl: String = "", val videoPic: String? = null, val duration: Long = 0L,
            val type: String? = null) : Media(url, "video/mp4", title)

class ImageMedia(url: String) : Media(url, "image/jpeg", "")

/** A song; description is its artist. */
class AudioMedia(url: String, title: String, val albumUrl: String, val description: String) :
    Media(url, "audio/mpeg", title)
