/*
 * Builds one category of live channels from a JSON object: the "type" string becomes the category
 * name, and each entry of the "pindao" array becomes a LIVE_TYPE LiveModel with an empty play URL
 * list.
 */
package com.torvizo.wkcast.live

import android.app.Activity
import android.text.TextUtils
import org.json.JSONObject

class LiveClassify() {
    var classifyName = ""
    var liveModelList = ArrayList<LiveModel>()

    constructor(position: Int, activity: Activity, jsonObject: JSONObject) : this() {
        classifyName = jsonObject.optString("type")
        val pindaoArray = jsonObject.optJSONArray("pindao")
        // When the array has length 0, the range is 0..-1, so no models are added and checkRight
        // then returns false.
        for (idx in 0..(pindaoArray.length() - 1)) {
            val liveObject: JSONObject = pindaoArray.optJSONObject(idx)
            // The duplicated entry passes this same list instance to both of its models, so URLs
            // added through one appear in the other.
            val list = ArrayList<LivePlayUrl>()
            LiveModel(liveObject.optString("name"),
                    liveObject.optString("icon"),
                    list,
                    liveObject.optString("show"),
                    liveObject.optString("id"),
                    LIVE_TYPE).also {
                liveModelList.add(it)
                // The third channel of the first category is added a second time with type LIVE_PLAY_URL_TYPE
                if (position == 0 && idx == 2) {
                    liveModelList.add(LiveModel(liveObject.optString("name"),
                            liveObject.optString("icon"),
                            list,
                            liveObject.optString("show"),
                            liveObject.optString("id"),
                            LIVE_PLAY_URL_TYPE))
                }
            }
        }
    }

    /**
     * Valid only when the category has a name and at least one channel.
     */
    fun checkRight() = !TextUtils.isEmpty(classifyName) && liveModelList.isNotEmpty()

}
