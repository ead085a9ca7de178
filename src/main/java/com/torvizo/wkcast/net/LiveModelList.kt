package com.torvizo.wkcast.net

import android.support.v4.app.FragmentActivity
import com.torvizo.wkcast.dbmodel.LiveDBHelper
import com.torvizo.wkcast.live.LiveModel
import org.json.JSONArray

/**
 * The home page's live row: the channels played most (the live history's top 4) first, then the
 * backend's "often" channels that are not among them.
 */
class LiveModelList() : BaseModel(ViewType.live(), "") {
    var liveModelList = ArrayList<LiveModel>()

    constructor(activity: FragmentActivity, often: JSONArray?) : this() {
        LiveDBHelper.getLiveHistoryTop4(activity)?.let { liveModelList.addAll(it) }
        for (i in 0 until (often?.length() ?: 0)) {
            val obj = often!!.optJSONObject(i) ?: continue
            val live = LiveModel(obj.optString("name"), obj.optString("icon"), "", obj.optString("show"), obj.optString("id"))
            if (live.checkRight() && liveModelList.none { it.liveId == live.liveId }) liveModelList.add(live)
        }
    }
}
