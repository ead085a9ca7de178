/*
 * Holds one shared list of search engines and the selected engine. init fetches the list from the
 * server, keeps only valid entries, and then resolves the current engine from the key saved in
 * preferences. If no key is saved, the first entry is chosen. getSearchEngineList adds a default
 * engine when the list is empty. setCurrentEngine changes the selection and persists its key.
 */
package com.torvizo.wkcast.search

import android.content.Context
import android.text.TextUtils
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.config.ConfigClient
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler
import com.torvizo.wkcast.util.SharedPrefsHelper
import org.json.JSONArray
import org.json.JSONObject

class SearchEngineUtils {
    private object Holder {
        val instance = SearchEngineUtils()
    }

    companion object {
        val instance: SearchEngineUtils by lazy { Holder.instance }
    }

    private var currentEngine: QCSearchEngine? = null

    /**
     * Starts at -1 and is set only when getCurrentEngine resolves an engine or addDefaultEngine
     * adds one.
     */
    private var currentEnginePos = -1

    private var searchEngineList = ArrayList<QCSearchEngine>()

    fun init(context: Context) {
        ApiClient.requestSearchEngines(object : JsonHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                response?.let {
                    val dataJson = it.optJSONObject("data")
                    dataJson?.let {
                        val searchEngineArray = it.optJSONArray("search_engine")
                        searchEngineArray?.let {
                            // The list is cleared only when a search_engine array is present, so a
                            // response without that array leaves the earlier list in place.
                            searchEngineList.clear()

                            (0..searchEngineArray.length() - 1).mapNotNull {
                                return@mapNotNull searchEngineArray.optJSONObject(it)
                            }.map {
                                return@map QCSearchEngine(
                                    it.optString("key"),
                                    it.optString("icon"),
                                    it.optString("search_url"),
                                    it.optString("name")
                                )
                            }.forEach {
                                // Entries that fail isValid are dropped, so the list can end up
                                // shorter than the array, or empty.
                                if (it.isValid()) {
                                    searchEngineList.add(it)
                                }
                            }
                        }
                    }
                }

                //获取当前在的引擎
                getCurrentEngine(context)
            }

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {

            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {

            }
        })
    }

    fun getSearchEngineList(): ArrayList<QCSearchEngine> {
        if(searchEngineList.isEmpty()) {
            addDefaultEngine()
        }

        return searchEngineList
    }

    fun getCurrentEngine(context: Context): QCSearchEngine? {
        // Resolution runs only while no engine is cached; after that, every call returns the
        // cached engine even if the list changes.
        if (currentEngine == null) {
            val engineKey = SharedPrefsHelper.getPreference(context, "CURRENT_ENGINE_KEY", "") as String
            if(!TextUtils.isEmpty(engineKey)) {

                // If the saved key matches no entry, currentEngine stays null. The loop does not
                // break, so when keys repeat the last match wins.
                for (i in 0 until searchEngineList.size) {
                    if(engineKey == searchEngineList[i].key) {
                        currentEngine = searchEngineList[i]
                        currentEnginePos = i
                    }
                }
             } else if(searchEngineList.isNotEmpty()) {
                currentEngine = searchEngineList[0]
                currentEnginePos = 0
            }
        }

        return currentEngine
    }

    fun addDefaultEngine() {
        // The default engine has an empty key and icon and takes its URL from ConfigClient. Index
        // 0 is correct because getSearchEngineList calls this only on an empty list.
        val baiduEngine = QCSearchEngine("", "", ConfigClient.engineSearchUrl.value(), "百度")
        searchEngineList.add(baiduEngine)
        currentEngine = baiduEngine
        currentEnginePos = 0
    }

    fun setCurrentEngine(context: Context, searchEngine: QCSearchEngine?) {
        // A null or invalid engine is ignored, and the selection and the stored key stay
        // unchanged.
        if(searchEngine == null || !searchEngine.isValid()) {
            return
        }

        currentEngine = searchEngine

        SharedPrefsHelper.putPreference(context, "CURRENT_ENGINE_KEY", searchEngine.key)
    }

}
