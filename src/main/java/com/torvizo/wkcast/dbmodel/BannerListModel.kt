package com.torvizo.wkcast.dbmodel

import android.support.v4.app.FragmentActivity
import com.torvizo.wkcast.net.BaseModel
import com.torvizo.wkcast.net.ViewType
import org.json.JSONArray

/** The home page's banner row: the backend's banners that have an image and a router. */
class BannerListModel() : BaseModel(ViewType.header(), "") {
    var bannerList = ArrayList<BannerModel>()

    constructor(bannerArray: JSONArray, activity: FragmentActivity) : this() {
        for (i in 0 until bannerArray.length()) {
            val banner = BannerModel(bannerArray.optJSONObject(i))
            if (banner.checkRight()) bannerList.add(banner)
        }
    }
}
