package com.torvizo.wkcast.config

import android.content.Context
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler
import com.torvizo.wkcast.util.SharedPrefsHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's switches and values, each on its default until the backend gives another. load() puts
 * back the last good answer (kept in SharedPrefsHelper under each value's key, which is also its
 * name in the backend's "data") and asks the backend again; when it cannot be reached, the cached
 * values or the defaults stay.
 */
object ConfigClient {
    /** 0: the live tab and the home page's live row show; 1: the live tab is left out. */
    val liveSwitch = ConfigValue(SharedPrefsHelper.LIVE_SWITCH, 0)
    /** The score dialog is offered once the successful casts exceed this. */
    val scoreDialogShowTime = ConfigValue("SCORE_DIALOG_CAST_COUNT", 3)
    /** 1: the home page's main interstitial ad is offered (dialog.InterstitialAdHelper). */
    val mainInterstitialSwitch = ConfigValue(SharedPrefsHelper.INTERSTITIAL_AD_MAIN_PAGE_ON, 0)
    /** 1: the home page's second interstitial ad is offered (dialog.SecondInterstitialHelper). */
    val secondInterstitialSwitch = ConfigValue(SharedPrefsHelper.INTERSTITIAL_AD_AFTER_PUSHVIDEO_ON, 0)
    val cdjmSwitch = ConfigValue(SharedPrefsHelper.CDJM_SWITCH, 0)
    val cdjmSwitchChannels = ArrayList<String>()
    val ybkjSwitch = ConfigValue(SharedPrefsHelper.YBKJ_SWITCH, 0)
    val ybkjSwitchChannels = ArrayList<String>()
    /** Comma-separated URL prefixes the browser hands to the system. */
    val urlScheme = ConfigValue(SharedPrefsHelper.URL_SCHEME, "")
    /** The default search engine's URL; the keyword is appended. */
    val engineSearchUrl = ConfigValue(SharedPrefsHelper.ENGINE_SEARCH_URL, "")
    val shareUrl = ConfigValue(SharedPrefsHelper.SHARE_URL, "")
    val shareTitle = ConfigValue(SharedPrefsHelper.SHARE_TITLE, "")
    val shareMsg = ConfigValue(SharedPrefsHelper.SHARE_MSG, "")
    val shareIcon = ConfigValue(SharedPrefsHelper.SHARE_ICON, "")
    /** The share page of a bookmark list is this URL followed by the backend's sign. */
    val shareBookmarkUrl = ConfigValue(SharedPrefsHelper.SHARE_BOOKMARK_URL, "")
    val shareBookmarkTitle = ConfigValue(SharedPrefsHelper.SHARE_BOOKMARK_TITLE, "")
    val shareBookmarkMsg = ConfigValue(SharedPrefsHelper.SHARE_BOOKMARK_MSG, "")
    val shareBookmarkIcon = ConfigValue(SharedPrefsHelper.SHARE_BOOKMARK_ICON, "")

    private val values = listOf(liveSwitch, scoreDialogShowTime, cdjmSwitch, ybkjSwitch, urlScheme, engineSearchUrl,
            shareUrl, shareTitle, shareMsg, shareIcon, shareBookmarkUrl, shareBookmarkTitle, shareBookmarkMsg, shareBookmarkIcon,
            mainInterstitialSwitch, secondInterstitialSwitch)
    private val channelLists = mapOf("CDJM_SWITCH_CHANNELS" to cdjmSwitchChannels, "YBKJ_SWITCH_CHANNELS" to ybkjSwitchChannels)

    fun load(context: Context) {
        values.forEach { it.restore(context) }
        channelLists.forEach { (key, list) -> fill(list, SharedPrefsHelper.getJsonArray(context, key)) }
        ApiClient.requestConfig(object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                val data = response?.optJSONObject("data") ?: return
                values.forEach { it.update(context, data) }
                channelLists.forEach { (key, list) ->
                    data.optJSONArray(key)?.let {
                        fill(list, it)
                        SharedPrefsHelper.putPreference(context, key, it.toString())
                    }
                }
                // The search page's hot words ({pos, nopos}), read by SearchHotWordUtils.
                data.optJSONObject(SharedPrefsHelper.SEARCH_HOT_WORDS)?.let {
                    SharedPrefsHelper.putPreference(context, SharedPrefsHelper.SEARCH_HOT_WORDS, it.toString())
                }
            }
        })
    }

    private fun fill(list: ArrayList<String>, array: JSONArray?) {
        list.clear()
        for (i in 0 until (array?.length() ?: 0)) list.add(array!!.optString(i))
    }
}

class ConfigValue<T : Any>(private val key: String, private val default: T) {
    @Volatile private var current: T = default

    fun value(): T = current

    fun isOpen(): Boolean = current == 1

    @Suppress("UNCHECKED_CAST")
    internal fun restore(context: Context) {
        current = SharedPrefsHelper.getPreference(context, key, default) as T
    }

    @Suppress("UNCHECKED_CAST")
    internal fun update(context: Context, data: JSONObject) {
        if (!data.has(key)) return
        current = (if (default is Int) data.optInt(key, current as Int) else data.optString(key)) as T
        SharedPrefsHelper.putPreference(context, key, current)
    }
}
