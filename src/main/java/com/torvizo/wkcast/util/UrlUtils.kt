package com.torvizo.wkcast.util

import android.util.Patterns

object UrlUtils {
    /** Host parts that tell nothing of a site, left out of its history index words. */
    private val STOP_WORDS = setOf("www", "m", "wap", "com", "cn", "net", "org", "gov", "edu")

    /** A web address (with or without its scheme), as opposed to words to search for. */
    fun isUrl(text: String): Boolean {
        val s = text.trim()
        return s.startsWith("http://") || s.startsWith("https://") || Patterns.WEB_URL.matcher(s).matches()
    }

    /** The address with a scheme: http:// is put before one that has none. */
    fun formatUrl(url: String): String {
        val s = url.trim()
        return if (s.contains("://")) s else "http://$s"
    }

    fun isStopWord(word: String) = STOP_WORDS.contains(word.lowercase())
}
