/*
 * Keeps cast video history in WkSugarRecord, with rows matched by an MD5 of the trimmed video URL
 * and hidden by clearing IS_VALID rather than being removed. Every method first asks DBUtils
 * whether the database is ready and returns null or false if it is not. Query errors are swallowed
 * into null or false. Save and delete both look the row up through getVideoHistoryByMD5, so they
 * only ever touch rows that are still valid.
 */
package com.torvizo.wkcast.dbmodel

import android.content.Context
import android.text.TextUtils
import com.torvizo.wkcast.util.Miscellaneous

object CastVideoDBHelper {

    fun getVideoHistoryByMD5(context : Context, videoUrl : String): CastVideoHistory? {
        if (TextUtils.isEmpty(videoUrl) || !DBUtils.checkSugarDbIsRight(context)) {
            return null
        }

        try {
            // Trimming before hashing keeps this lookup in step with the hash saveVideoHistory
            // stores. Only the first valid match is returned.
            val histories = WkSugarRecord.find(CastVideoHistory::class.java, "MD5 = ? AND IS_VALID = 1", Miscellaneous.string2md5(videoUrl.trim()))

            if (histories == null) {
                return null
            }

            if (histories.isEmpty()) {
                return null
            }

            return histories[0]
        } catch (ignore: Exception) {

            return null
        }

    }

    fun getAllVideoHistory(context : Context): ArrayList<CastVideoHistory>? {
        if (!DBUtils.checkSugarDbIsRight(context)) {
            return null
        }
        try {
            // Sorted newest first by TIME. An empty result is returned as null, the same as a
            // failure.
            val histories = WkSugarRecord.find(CastVideoHistory::class.java,
                    " IS_VALID = 1 ORDER BY TIME DESC") as ArrayList<CastVideoHistory>

            if (histories.isEmpty()) {
                return null
            }

            return histories
        } catch (ignore: Exception) {

            return null
        }

    }

    fun getTopLimitVideoHistory(context : Context): ArrayList<CastVideoHistory>? {
        if (!DBUtils.checkSugarDbIsRight(context)) {
            return null
        }
        try {
            // Same query capped by "limit 0, 20", so at most the 20 newest valid rows come back.
            val histories = WkSugarRecord.find(CastVideoHistory::class.java,
                    " IS_VALID = 1 ORDER BY TIME DESC limit 0, 20") as ArrayList<CastVideoHistory>

            if (histories.isEmpty()) {
                return null
            }

            return histories
        } catch (ignore: Exception) {

            return null
        }

    }

    fun saveVideoHistory(context : Context, videoHistory: CastVideoHistory): Boolean {
        if (!videoHistory.checkRight() || !DBUtils.checkSugarDbIsRight(context)) {
            return false
        }

        // On a hit, the new fields are copied onto the stored row, so one URL keeps one valid row.
        // On a miss, the passed object itself is inserted. A URL deleted earlier is not found
        // here, so it takes the insert branch.
        val exists = getVideoHistoryByMD5(context, videoHistory.videoUrl)
        if (exists == null) {
            videoHistory.isValid = true
            videoHistory.save()
        } else {
            exists.videoPic = videoHistory.videoPic
            exists.videoTitle = videoHistory.videoTitle
            exists.isValid = true
            exists.videoUrl = videoHistory.videoUrl
            exists.md5 = Miscellaneous.string2md5(exists.videoUrl.trim())
            exists.time = videoHistory.time
            exists.save()
        }

        return true
    }

    fun deleteVideoHistory(context : Context, videoHistory: CastVideoHistory): Boolean {
        if (!videoHistory.checkRight() || !DBUtils.checkSugarDbIsRight(context)) {
            return false
        }

        // When no valid row matches, nothing is written, but the method still returns true.
        val exists = getVideoHistoryByMD5(context, videoHistory.videoUrl)
        if (exists != null) {
            exists.isValid = false
            exists.save()
        }

        return true
    }

    fun deleteAllVideoHistory(context : Context): Boolean {
        if (!DBUtils.checkSugarDbIsRight(context)) {
            return false
        }

        var flag = false

        try {
            val histories = WkSugarRecord.find(CastVideoHistory::class.java, " IS_VALID = 1")
            // Set once the query succeeds, so an empty history still reports true. An exception in
            // the query or in any later save resets it to false.
            flag = true

            if ((histories != null) && !histories.isEmpty()) {
                for (i in 0..histories.size - 1) {
                    val model = histories[i]
                    model.isValid = false
                    model.save()
                }
            }
        } catch (ignore: Exception) {
            flag = false
        }

        return flag
    }
}
