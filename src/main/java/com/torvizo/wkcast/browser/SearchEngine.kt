package com.torvizo.wkcast.browser

import android.content.Context
import android.net.Uri
import com.torvizo.wkcast.search.SearchEngineUtils

object SearchEngine {
    /** The current engine's search URL for the words (the first engine when none is chosen). */
    fun buildSearchUrl(context: Context, words: String): String {
        val engines = SearchEngineUtils.instance
        val engine = engines.getCurrentEngine(context) ?: engines.getSearchEngineList()[0]
        return engine.searchUrl + Uri.encode(words)
    }
}
