package com.torvizo.wkcast.http.server

import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.util.Miscellaneous
import org.json.JSONException
import org.json.JSONObject

/** Remote videos that need request headers, kept under an id for LocalHttpServer's /localproxy. */
object ProxyRegistry {
    class Entry(val url: String, val headers: List<Header>)

    val videoMap = HashMap<String, Entry>()

    /** header is a JSON object of header names to values; returns the video id. */
    @Throws(JSONException::class)
    fun register(url: String, header: String?): String {
        val headers = ArrayList<Header>()
        if (!header.isNullOrEmpty()) {
            val json = JSONObject(header)
            json.keys().forEach { headers.add(Header(it, json.getString(it))) }
        }
        val videoId = Miscellaneous.string2md5(url)
        videoMap[videoId] = Entry(url, headers)
        return videoId
    }
}
