/*
 * Holds one banner entry (banner, router, desc, name) built from JSON via optString, which gives
 * an empty string for a missing key. A null JSONObject leaves every field empty, so checkRight
 * then returns false.
 */
package com.torvizo.wkcast.dbmodel

import android.text.TextUtils
import org.json.JSONObject

class BannerModel {
    var banner = ""
    var router = ""
    var desc = ""
    var name = ""

    // default constructor
    constructor() {}

    // constructor for JSON-type
    constructor(jsonObject: JSONObject?) : this() {
        if (jsonObject == null) {
            return
        }
        this.banner = jsonObject.optString("banner")
        this.router = jsonObject.optString("router")
        this.desc = jsonObject.optString("desc")
        this.name = jsonObject.optString("name")
    }

    // "desc" and "name" are not checked
    fun checkRight(): Boolean {
        // Valid only when both router and banner are non-empty; for example, a JSON object with
        // only "banner" set fails.
        return !TextUtils.isEmpty(this.router) && !TextUtils.isEmpty(this.banner)
    }
}
