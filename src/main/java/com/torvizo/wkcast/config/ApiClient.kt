package com.torvizo.wkcast.config

import android.net.Uri
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The backend's requests, each to a path under the base URL: the string resource
 * backend_base_url, unless baseUrl is set.
 */
object ApiClient {
    var baseUrl: String? = null

    fun requestConfig(handler: JsonHttpResponseHandler) = get("/api/config", handler)

    /** The home page: banner, website tiles, live row ("often") and video groups. */
    fun requestWebsite(handler: JsonHttpResponseHandler) = get("/api/website", handler)

    fun getLiveData(handler: JsonHttpResponseHandler) = get("/api/live", handler)

    fun getCurrentShow(handler: JsonHttpResponseHandler) = get("/api/live/current", handler)

    fun getLiveSource(liveId: String, handler: JsonHttpResponseHandler) =
            get("/api/live/source?id=" + Uri.encode(liveId), handler)

    /** Which source serves which ad slot (read by ad.AdConfigManager into AdEntry objects). */
    fun requestAdConfig(handler: JsonHttpResponseHandler) = get("/api/adconfig", handler)

    fun requestAdFilterRules(handler: JsonHttpResponseHandler) = get("/api/adfilter", handler)

    fun requestSearchEngines(handler: JsonHttpResponseHandler) = get("/api/search_engines", handler)

    /** The browser's default suggestions: a search key and the hot keys ({search_key, hot_keys}). */
    fun requestHotWords(handler: JsonHttpResponseHandler) = get("/api/hotwords", handler)

    /** Posts a bookmark list; the answer's data.sign names its share page. */
    fun requestShareSign(param: JSONObject, handler: JsonHttpResponseHandler) = HttpClient.getInstance()
            .post(url("/api/share/sign"), RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toString()), handler)

    private fun get(path: String, handler: JsonHttpResponseHandler) = HttpClient.getInstance().requestUrl(url(path), handler)

    private fun url(path: String) = (baseUrl ?: CastApplication.getInstance().getString(R.string.backend_base_url)) + path
}
