/*
 * Builds search suggestions by pairing up to eight keywords with hot-word suffixes drawn at random
 * from JSON stored in shared preferences. The user's own search key goes first. Suffixes come from
 * the "pos" and "nopos" arrays and are drawn without repeats. Keywords are padded to eight by
 * repeating random ones.
 */
package com.torvizo.wkcast.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Random

object SearchHotWordUtils {
    /**
     * Thrown when the stored text is not a JSON object. Array elements must be strings, or the
     * casts fail.
     */
    @Throws(JSONException::class)
    fun addKeySuffix(context: Context,searchKey: String,keyJson: JSONArray): ArrayList<Pair<String, String>> {
        val source = SharedPrefsHelper.getPreference(context, "SEARCH_HOT_WORDS", "") as String
        val jsonObj = JSONObject(source)
        val zbArrayJson = jsonObj.optJSONArray("pos")
        val dbArrayJson = jsonObj.optJSONArray("nopos")
        val keyFinal = arrayListOf<String>()
        val keyTmp = arrayListOf<String>()
        val zbTmp = arrayListOf<String>()
        val dbTmp = arrayListOf<String>()
        val suffix = arrayListOf<String>()
        var keyLoop = keyJson.length() - 1
        for (idx in 0..keyLoop) {
            keyTmp.add(keyJson.get(idx) as String)
        }
        var zbLoop = zbArrayJson?.length() ?: 0
        for (idx in 0..(zbLoop - 1)) {
            zbTmp.add(zbArrayJson!!.get(idx) as String)
        }
        var dbLoop = dbArrayJson?.length() ?: 0
        for (idx in 0..(dbLoop - 1)) {
            dbTmp.add(dbArrayJson!!.get(idx) as String)
        }
        // Draws 3 "pos" entries when there are more than 3, otherwise all of them. With 0 entries
        // the loop below does nothing.
        zbLoop = if (zbTmp.size > 3) {
            2
        } else {
            zbTmp.size - 1
        }
        for (idx in 0..zbLoop) {
            val randomIndex = Random().nextInt(zbTmp.size)
            val text = zbTmp[randomIndex]
            zbTmp.removeAt(randomIndex)
            suffix.add(text)
        }
        // Draws up to 5 "nopos" entries the same way, giving at most 8 suffixes in total.
        dbLoop = if (dbTmp.size > 5) {
            4
        } else {
            dbTmp.size - 1
        }
        for (idx in 0..dbLoop) {
            val randomIndex = Random().nextInt(dbTmp.size)
            val text = dbTmp[randomIndex]
            dbTmp.removeAt(randomIndex)
            suffix.add(text)
        }
        val kSize = keyTmp.size
        // More than 8 keys keeps the first 8. From 1 to 8 keys are padded to exactly 8 with random
        // repeats. No keys leaves keyFinal empty.
        if (kSize > 8) {
            keyFinal.addAll(keyTmp.subList(0, 8))
        } else if (kSize > 0) {
            keyFinal.addAll(keyTmp)
            val keyReminds = 8 - kSize
            val keyRemindsLoop = keyReminds - 1
            for (i in 0..keyRemindsLoop) {
                val randomIndex = Random().nextInt(keyTmp.size)
                keyFinal.add(keyTmp[randomIndex])
            }
        }
        val done = ArrayList<Pair<String, String>>()
        // Example: 2 keys, 4 "pos" and 2 "nopos" entries give 8 keys and 5 suffixes, so 5 pairs
        // plus the search key, 6 entries in all.
        for (i in 0..minOf(keyFinal.size, suffix.size) - 1) {
            val randomIndex = Random().nextInt(suffix.size)
            val text = suffix[randomIndex]
            suffix.removeAt(randomIndex)
            // The second element of each pair is always empty.
            done.add(Pair(keyFinal[i] + " " + text,""))
        }
        done.add(0,Pair(searchKey,""))
        return done
    }
}
