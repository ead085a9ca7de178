/*
 * Fetches ad-filter rules and keeps them in one lazily created, process-wide instance that maps
 * each decoded site target to its non-empty rule strings. initWith starts the request, and only
 * the JSON-object success callback fills the map. getAdFliterMap therefore returns an empty map
 * until that callback has run. Array-shaped responses and failures leave the map as it was.
 */
package com.torvizo.wkcast.ad

import android.text.TextUtils
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler
import org.json.JSONArray
import org.json.JSONObject

class ADBlockUtils private constructor(){
    companion object {
        /**
         * The lazy delegate is synchronized by default, so the first access creates the single
         * Holder instance and every later access returns it.
         */
        val instance: ADBlockUtils by lazy { Holder.instance }
    }

    private object Holder {
        val instance = ADBlockUtils()

    }
    /**
     * Keys are the Base64-decoded targets and values are the non-empty rules for each target.
     */
    private var adFilterMap = HashMap<String, ArrayList<String>>()

    /**
     * Returns the live map, not a copy, so callers see later additions and can also change it.
     */
    fun getAdFliterMap():HashMap<String, ArrayList<String>>{
        return adFilterMap
    }

    fun initWith(){
        // The map is never cleared, so calling initWith again adds or replaces entries but keeps
        // targets from earlier responses.
        ApiClient.requestAdFilterRules(object : JsonHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header>?,
                response: JSONArray?
            ) {
            }

            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header>?,
                response: JSONObject?
            ) {
                // A null body, or a body without data.sites, adds nothing.
                response ?: return
                response.optJSONObject("data")?.optJSONArray("sites")?.let {
                    for (i in 0 until it.length()) {
                        val obj = it.optJSONObject(i)
                        if (obj != null) {
                            // optString gives an empty string when the key is absent, so such
                            // entries are skipped.
                            val target = obj.optString("target")
                            if (!TextUtils.isEmpty(target)) {
                                val urlRule = obj.optJSONArray("rules") ?: JSONArray()
                                // A repeated target replaces the earlier list. Sites whose rules
                                // are missing or all empty still get stored with an empty list.
                                val list = ArrayList<String>()
                                for (j in 0 until urlRule.length()){
                                    val rule = urlRule.optString(j)
                                    if (!TextUtils.isEmpty(rule)) {
                                        list.add(rule)
                                    }
                                }
                                // the target key arrives Base64-encoded
                                adFilterMap.put(String(android.util.Base64.decode(target, android.util.Base64.DEFAULT), Charsets.UTF_8), list)
                            }
                        }
                    }
                }
            }

            // A failed request leaves the current rules in place.
            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseString: String?,
                throwable: Throwable?
            ) {
            }

        })
    }

}
