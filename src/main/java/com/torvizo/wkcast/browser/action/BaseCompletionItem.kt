package com.torvizo.wkcast.browser.action

import android.content.Context
import com.torvizo.wkcast.browser.SearchEngine

/** One row of the address bar's suggestions; text is what the row shows. */
abstract class BaseCompletionItem(val text: String)

/** Searches for what was typed. */
class SearchPromptItem(text: String) : BaseCompletionItem(text)

/** A page of the history. */
class HistoryItem(val url: String, title: String) : BaseCompletionItem(title)

/** A suggested search (the hot words), opened with the current engine. */
class WebSuggestionItem(text: String, private val context: Context) : BaseCompletionItem(text) {
    fun getUrl() = SearchEngine.buildSearchUrl(context, text)
}
