package com.torvizo.wkcast.browser.db

object DatabaseSchema {
    object UrlsTable {
        /** The prefixes a typed word is tried with when it carries none of them. */
        fun getWordPrefixes() = listOf("http://", "https://", "http://www.", "https://www.")

        /** The columns DatabaseManager reads, by index: id, url, title, visit_count, typed_count, last_visit_time. */
        fun getProjection() = arrayOf("id", "url", "title", "visit_count", "typed_count", "last_visit_time")
    }
}
