/*
 * Turns a JSON array of arrays into rows of videos, using the horizontal video view type when
 * showType is 0.
 */
package com.torvizo.wkcast.net

import org.json.JSONArray

class ClassifyModel constructor() : BaseModel() {
    var videoLineList: ArrayList<VideoLineModel> = ArrayList()

    constructor(showType: Int, dataArray: JSONArray) : this() {
        viewType = if (showType == 0) {
            ViewType.videoH()
        } else {
            ViewType.video()
        }

        // An empty dataArray gives the range 0..-1, so no rows are added.
        for (i in 0..dataArray.length() - 1) {
            val array = dataArray.optJSONArray(i)
            videoLineList.add(VideoLineModel(array))
        }
    }
}
