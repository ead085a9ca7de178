/*
 * Feeds the address bar's suggestion list from two sources, each replacing the whole list.
 * showDefaultSuggestion fills it with the backend's hot words, and the filter fills it with a
 * search prompt for the typed text and its history matches. getView draws each row in the system's
 * two-line layout.
 */
package com.torvizo.wkcast.browser.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.torvizo.wkcast.R
import com.torvizo.wkcast.browser.db.DatabaseManager
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler
import com.torvizo.wkcast.util.SearchHotWordUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * The address bar's suggestions: before typing, the backend's hot words with their suffixes; while
 * typing, a prompt to search for the text and the history pages it matches.
 */
class SuggestAdapter(private val context: Context) : BaseAdapter(), Filterable {
    private var items: List<BaseCompletionItem> = emptyList()

    override fun getCount() = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are reused as they are, so both text lines are set on every call. text2 is
        // cleared for anything that is not a history page.
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
        val item = items[position]
        view.findViewById<TextView>(android.R.id.text1).text =
                if (item is SearchPromptItem) context.getString(R.string.search_prompt, item.text) else item.text
        view.findViewById<TextView>(android.R.id.text2).text = (item as? HistoryItem)?.url ?: ""
        return view
    }

    fun showDefaultSuggestion(context: Context) {
        ApiClient.requestHotWords(object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                // With no "data" object the list stays as it was. A missing "hot_keys" array
                // throws a JSONException, which is swallowed with the same result.
                val data = response?.optJSONObject("data") ?: return
                try {
                    val words = SearchHotWordUtils.addKeySuffix(context, data.optString("search_key"), data.getJSONArray("hot_keys"))
                    // Each pair's first value becomes a row, turned into a search URL by whichever
                    // engine is current when the URL is asked for.
                    items = words.map { WebSuggestionItem(it.first, context) }
                    notifyDataSetChanged()
                } catch (e: JSONException) {
                }
            }
        })
    }

    override fun getFilter() = filter

    /** One filter, so a newer word cancels the lookup still queued for an older one. */
    private val filter: Filter = object : Filter() {
        // Runs off the main thread, as Filter does. A null constraint becomes the text "null".
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val word = constraint.toString()
            val history = DatabaseManager.instance.getFTSHistoryItems(word).distinctBy { it.url }
            // The search prompt is always the first row, followed by one row per distinct URL,
            // keeping the first one found. Typing "abc" with two history rows of the same URL
            // gives two rows.
            val found: List<BaseCompletionItem> = listOf(SearchPromptItem(word)) + history.map { HistoryItem(it.url, it.title) }
            return FilterResults().apply {
                values = found
                count = found.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            items = results.values as List<BaseCompletionItem>
            notifyDataSetChanged()
        }
    }
}
