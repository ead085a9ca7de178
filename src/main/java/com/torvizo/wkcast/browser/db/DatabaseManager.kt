/*
 * Keeps a browsing history in a SQLite "urls" table and answers history suggestion lookups against
 * it. The single shared instance needs initWith before any other call, because the open helper it
 * sets is used without further checks. Inserts run on a background thread: a known URL has its
 * visit count, title and last visit time updated, while a new URL is stored with up to two index
 * words taken from its host and path. Lookups are range scans over the url column and the
 * word1/word2 columns, each ordered by visit count and then recency.
 */
package com.torvizo.wkcast.browser.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import com.torvizo.wkcast.util.UrlUtils

class DatabaseManager {
    /**
     * Set only by initWith; any access before that throws, since the property is lateinit.
     */
    private lateinit var databaseOpenHelper: DatabaseOpenHelper

    /**
     * Row limit for each single query; getFTSHistoryItems also stops once it holds more than twice
     * this many.
     */
    private val ENOUGH_RESULTS = 10

    companion object {
        /**
         * The lazy holder creates one instance per process, on first access.
         */
        val instance by lazy { Holder.instance }
    }

    private object Holder { val instance = DatabaseManager() }


    fun initWith(context: Context) {
        databaseOpenHelper = DatabaseOpenHelper(context)
        // Opening the writable database once in the background lets creation or upgrade happen
        // before the first lookup; a SQLiteException there is swallowed.
        AsyncTask.execute {
            try {
                // Warm up the database.
                databaseOpenHelper.getWritableDatabase()
            } catch (exception: SQLiteException) {
            }
        }
    }


    /**
     * Results are the prefix-expanded url scans followed by the word1 and word2 scans, simply
     * appended in that order.
     */
    fun getFTSHistoryItems(word: String): ArrayList<URLItem> {
        val urlItems = ArrayList<URLItem>()
        // If the word carries none of the known prefixes, also match it
        // with each prefix prepended.
        if (!DatabaseSchema.UrlsTable.getWordPrefixes().any { word.startsWith(it) }) {
            for (prefix in DatabaseSchema.UrlsTable.getWordPrefixes()) {
                val prefixMatchQuery = prefix + word
                val fullItems = getURLItemsForPrefix(prefixMatchQuery)
                urlItems.addAll(fullItems)
            }
        }
        // Single-character words skip the index-word scans, and after the word1 scan the method
        // returns early if more than 20 items are already collected.
        if (word.length >= 2) {
            for (i in 1..2) {
                val items = getURLItemForIndexWord(i, word)
                urlItems.addAll(items)
                if (urlItems.size > ENOUGH_RESULTS * 2) {
                    return urlItems
                }
            }
        }
        return urlItems
    }

    private fun getURLItemsForPrefix(prefixMatchQuery: String): ArrayList<URLItem> {
        val urlItems = ArrayList<URLItem>()
        if (databaseOpenHelper.isAvailable) {
            val db = databaseOpenHelper.readableDatabase
            // The upper bound is the query with its last character incremented, e.g. "goo" gives
            // "gop", so the half-open range [goo, gop) selects every url starting with "goo"; the
            // query must be non-empty.
            val plusOneLastQueryChar = (prefixMatchQuery.substring(0, prefixMatchQuery.lastIndex) + (prefixMatchQuery[prefixMatchQuery.lastIndex] + 1))
            val cursor = db.query(
                    "urls",
                    DatabaseSchema.UrlsTable.getProjection(),
                    "url >= ? AND url < ?",
                    arrayOf(prefixMatchQuery, plusOneLastQueryChar),
                    null,
                    null,
                    "visit_count DESC, last_visit_time DESC",
                    ENOUGH_RESULTS.toString())
            readCursorDataForHistoryItem(cursor, urlItems)
            cursor?.close()
        }
        return urlItems
    }

    private fun getURLItemForIndexWord(index: Int, word: String): ArrayList<URLItem> {
        val urlItems = ArrayList<URLItem>()
        if (databaseOpenHelper.isAvailable) {
            val db = databaseOpenHelper.readableDatabase
            // Same bound as for url prefixes, applied to word1 or word2; the caller only passes
            // words of two or more characters.
            val plusOneLastQueryChar = (word.substring(0, word.lastIndex) + (word[word.lastIndex] + 1))
            val cursor = db.query(
                    "urls",
                    DatabaseSchema.UrlsTable.getProjection(),
                    "word" + index + " >= ? AND word" + index + " < ?",
                    arrayOf(word, plusOneLastQueryChar),
                    null,
                    null,
                    "visit_count DESC, last_visit_time DESC",
                    ENOUGH_RESULTS.toString())
            readCursorDataForHistoryItem(cursor, urlItems)
            cursor?.close()
        }
        return urlItems
    }


    private fun insertHistory(urlItem: URLItem) {
        if (databaseOpenHelper.isAvailable) {
            val url = safeWrapMatchExpression(urlToSuggestionUrl(urlItem.url))

            val cv = ContentValues()
            cv.put("title", urlItem.title)
            cv.put("last_visit_time", urlItem.lastVisitTime)
            var needInsert = true
            // Exact match on the stored url; column reads below rely on the projection putting id
            // at index 0 and visit count at index 3.
            val cursor = databaseOpenHelper.getReadableDatabase().query("urls", DatabaseSchema.UrlsTable.getProjection(), "url=?", arrayOf(url), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                //url record is already in db. update visit count.
                val id = cursor.getInt(0)
                val visitCount = cursor.getInt(3) + 1
                cv.put("visit_count", visitCount)
                // The update rewrites only title, last_visit_time and visit_count, leaving url and
                // the index words as first stored.
                databaseOpenHelper.getReadableDatabase().update("urls", cv, "id=?", arrayOf(id.toString()))
                needInsert = false
            }
            cursor?.close()
            if (needInsert) {
                cv.put("url", url)
                cv.put("visit_count", 1)
                addIndexWordsToContentValues(cv, url)

                databaseOpenHelper.getWritableDatabase().insert("urls", null, cv)
            }
        }
    }

    fun insertHistoryAsync(item: URLItem) {
        // The background write works on a copy, so later changes the caller makes to its item do
        // not reach the insert.
        val copy = item.copy()
        AsyncTask.execute {
            try {
                insertHistory(copy)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun readCursorDataForHistoryItem(cursor: Cursor?, result: ArrayList<URLItem>) {
        // A null or empty cursor adds nothing; otherwise every row becomes one URLItem.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val url = cursor.getString(1)
                val title = cursor.getString(2)
                val visitCount = cursor.getInt(3)
                val typedCount = cursor.getInt(4)
                val lastVisit = cursor.getLong(5)
                val item = URLItem(url, title, visitCount, typedCount, lastVisit)
                result.add(item)
                cursor.moveToNext()
            }
        }
    }

    private fun addIndexWordsToContentValues(contentValues: ContentValues, sanitizedUrl: String) {
        try {
            val uri = Uri.parse(sanitizedUrl)
            val host = uri.host
            val paths = uri.pathSegments
            val hostSegments = host.split(".")
            val indexStart = if ("www" == hostSegments[0]) 2 else 1
            val indexes = ArrayList<String>()
            indexes.addAll(hostSegments.slice(indexStart..(hostSegments.lastIndex)).filter { !UrlUtils.isStopWord(it) })
            indexes.addAll(paths)
            Log.v("devlog", "indexes: " + indexes.toString())
            // Writes word1 and word2 from the first two indexes, or fewer if fewer exist.
            for (i in 0..(kotlin.math.min(2, indexes.size) - 1)) {
                contentValues.put("word" + (i + 1), indexes[i])
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Returns its argument unchanged, as does urlToSuggestionUrl, so the stored url equals the
     * item's url.
     */
    private fun safeWrapMatchExpression(exp: String): String {
        return exp
    }
    private fun urlToSuggestionUrl(url: String): String {
        return url
    }


}
