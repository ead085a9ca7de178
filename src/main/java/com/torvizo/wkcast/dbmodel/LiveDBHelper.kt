/*
 * Keeps live channel history in WkSugarRecord, keyed by liveId and hidden by clearing IS_VALID
 * rather than deleting rows. Every call first checks DBUtils and gives null or false when the
 * database is not ready. Each save raises PLAYER_COUNT, and the top-4 query ranks entries by that
 * count. A successful save posts a LiveChangedEvent through SharedHolder.
 */
package com.torvizo.wkcast.dbmodel

import android.content.Context
import android.text.TextUtils
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.event.model.LiveChangedEvent
import com.torvizo.wkcast.live.LiveModel

object LiveDBHelper {

    fun getLiveHistoryTop4(context : Context): MutableList<LiveModel>? {
        if (!DBUtils.checkSugarDbIsRight(context)) {
            return null
        }
        try {
            // Returns valid rows ordered by PLAYER_COUNT descending, at most 4, or null on any
            // error.
            return WkSugarRecord.find(LiveModel::class.java, "IS_VALID = ?", arrayOf("1"), "", "PLAYER_COUNT desc", "4")
        } catch (e: Exception) {

            return null
        }

    }

    fun replaceLiveHistoryPlayUrl(context : Context, liveId: String, playUrl: String) {
        // Only the top four by play count are searched, so a live ranked fifth or lower keeps its
        // old URL. Every matching row in that set is saved.
        val models = getLiveHistoryTop4(context)
        if (models == null || models.isEmpty()) {
            return
        }

        for (i in models.indices) {
            val model = models[i]
            if (model.liveId == liveId) {
                model.livePlayUrl = playUrl
                model.save()
            }
        }
    }

    fun getLiveHistoryByLiveId(context : Context, liveId : String): LiveModel? {
        if (TextUtils.isEmpty(liveId) || !DBUtils.checkSugarDbIsRight(context)) {
            return null
        }

        try {
            val lives = WkSugarRecord.find(LiveModel::class.java, "LIVE_ID = ? AND IS_VALID = 1", liveId)
            if (lives == null) {
                return null
            }

            if (lives.isEmpty()) {
                return null
            }

            return lives[0]
        } catch (ignore: Exception) {

            return null
        }

    }

    fun saveLiveHistory(context: Context, live: LiveModel): Boolean {
        if (!live.checkRight() || !DBUtils.checkSugarDbIsRight(context)) {
            return false
        }

        // On a hit, the stored count rises by one and the display fields are refreshed; for
        // example, a count of 3 becomes 4. On a miss, the passed model is inserted with its own
        // count plus one.
        val exists = getLiveHistoryByLiveId(context, live.liveId)
        if (exists == null) {
            live.playerCount = live.playerCount + 1
            live.isValid = true
            live.save()
        } else {
            exists.playerCount = exists.playerCount + 1
            exists.livePlayUrl = live.livePlayUrl
            exists.isValid = true
            exists.liveCurrentShow = live.liveCurrentShow
            exists.liveIcon = live.liveIcon
            exists.liveName = live.liveName
            exists.livePlayUrlList = live.livePlayUrlList
            exists.save()
        }
        // Posted after either branch, but not when validation or the database check fails.
        SharedHolder.getInstance().post(LiveChangedEvent())
        return true
    }

    fun deleteLiveHistory(context: Context, live : LiveModel): Boolean {
        if (!live.checkRight() || !DBUtils.checkSugarDbIsRight(context)) {
            return false
        }

        // When nothing matches, no row is written, but the method still returns true.
        val exists = getLiveHistoryByLiveId(context, live.liveId)
        if (exists != null) {

            exists.isValid = false
            exists.save()
        }

        return true
    }
}
