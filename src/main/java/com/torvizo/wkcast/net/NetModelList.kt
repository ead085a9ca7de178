/*
 * Splits a JSON array of website entries into groups of up to ten NetModel items for the net view
 * type. Elements that are not objects, or that fail checkRight, are skipped.
 */
package com.torvizo.wkcast.net

import org.json.JSONArray

class NetModelList constructor() : BaseModel() {

    var netModelList: ArrayList<ArrayList<NetModel>> = ArrayList()

    constructor(webSiteArray: JSONArray) : this() {
        viewType = ViewType.net()
        var modelArray = ArrayList< NetModel>()

        val length = webSiteArray.length()

        for (i in 0 until length) {
            // 每 10 个分为一组
            if (modelArray.size == 10) {
                netModelList.add(modelArray)
                modelArray = ArrayList()
            }
            val jsonObj = webSiteArray.optJSONObject(i)
            if (jsonObj != null) {
                val netModel = NetModel(jsonObj.optString("name"), jsonObj.optString("icon"), jsonObj.optString
                ("router"))
                if (netModel.checkRight()) {
                    modelArray.add(netModel)
                }
            }
        }

        // Stores the last group, which the loop never stores. With no valid entries, netModelList
        // stays empty.
        if (modelArray.isNotEmpty()) {
            netModelList.add(modelArray)
        }

    }
}
