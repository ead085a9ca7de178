/*
 * Keeps visited website history in WkSugarRecord, matching a model's router value against the
 * NET_ADDR column and hiding rows by clearing IS_VALID. Every call first checks DBUtils. Each save
 * raises PLAYER_COUNT, and the top-9 query ranks entries by it.
 */
package com.torvizo.wkcast.dbmodel

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.torvizo.wkcast.net.NetModel

object WebsiteDBHelper {

    fun getWebsiteHistoryTop9(context : Context): MutableList<NetModel>? {
        if (!DBUtils.checkSugarDbIsRight(context)) {
            return null
        }

        try {
            // Returns valid rows ordered by PLAYER_COUNT descending, at most 9. Errors are logged
            // and turned into null.
            return WkSugarRecord.find(NetModel::class.java, "IS_VALID = ?", arrayOf("1"), "", "PLAYER_COUNT desc", "9")
        } catch (e: Exception) {
            Log.i("devtag", "ignore:" + e)
            return null
        }

    }

    fun getNetModelByUrl(context : Context, url: String): NetModel? {
        if (TextUtils.isEmpty(url) || !DBUtils.checkSugarDbIsRight(context)) {
            return null
        }

        try {
            val models = WkSugarRecord.find(NetModel::class.java, "NET_ADDR = ? AND IS_VALID = 1", url)
            if (models == null) {
                return null
            }

            if (models.isEmpty()) {
                return null
            }

            return models[0]
        } catch (ignore: Exception) {

            return null
        }

    }

    fun saveWebsiteHistory(context: Context, netModel: NetModel): Boolean {
        if (!netModel.checkRight() || !DBUtils.checkSugarDbIsRight(context)) {
            return false
        }

        // The lookup matches only valid rows, so a site deleted earlier is inserted again as a new
        // row with its own count plus one.
        val exists = getNetModelByUrl(context, netModel.router)
        if (exists == null) {
            netModel.playerCount = netModel.playerCount + 1
            netModel.isValid = true
            netModel.save()
        } else {
            exists.isValid = true
            // Each repeat visit adds one; for example, a site saved twice before now reaches 3.
            exists.playerCount = exists.playerCount + 1
            exists.router = netModel.router
            exists.netName = netModel.netName
            exists.netPic = netModel.netPic
            exists.save()
        }

        return true
    }

    fun deleteWebsiteHistory(context: Context, netModel: NetModel): Boolean {
        if (!netModel.checkRight() || !DBUtils.checkSugarDbIsRight(context)) {
            return false
        }

        // When nothing matches, no row is written, but the method still returns true.
        val exists = getNetModelByUrl(context, netModel.router)
        if (exists != null) {
            exists.isValid = false
            exists.save()
        }

        return true
    }
}
