package com.torvizo.wkcast.net

import org.json.JSONArray

class ClassifyModel constructor() : BaseModel() {
    var videoLineList: ArrayList<VideoLineModel> = ArrayList()

    constructor(showType: Int, dataArray: JSONArray) : this() {
        // showType 0 selects the normal type; any other value selects the other type.
        type = if (showType == 0) {
            ModelType.classifyNormalType()
        } else {
            ModelType.classifyOtherType()
        }

        // Each element becomes one VideoLineModel; an empty array leaves the list empty.
        for (i in 0..dataArray.length() - 1) {
            val array = dataArray.optJSONArray(i)
            videoLineList.add(VideoLineModel(array))
        }
    }
}
