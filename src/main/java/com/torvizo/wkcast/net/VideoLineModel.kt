/*
 * Parses one JSON array of video objects into a row, keeping only entries whose VideoModel passes
 * isValid.
 */
package com.torvizo.wkcast.net

import org.json.JSONArray

class VideoLineModel constructor() : BaseModel() {
    var videoList: ArrayList<VideoModel> = ArrayList()

    constructor(videoLineArray: JSONArray) : this() {
        for (i in 0..videoLineArray.length() - 1) {
            val obj = videoLineArray.optJSONObject(i)

            // A missing key gives optString's default string rather than an exception.
            val name = obj.optString("name")
            val cover = obj.optString("cover")
            val router = obj.optString("router")
            val showtime = obj.optString("showtime")
            val desc = obj.optString("desc")
            val sign = obj.optString("sign")
            val model = VideoModel(name, cover, router, showtime, desc, sign)

            // Entries that fail isValid are dropped, so videoList can be shorter than the source
            // array.
            if (model.isValid()) {
                videoList.add(model)
            }
        }
    }
}
