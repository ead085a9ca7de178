package com.torvizo.wkcast.browser.db

/** One row of the browsing history (table urls). */
data class URLItem(var url: String, var title: String, var visitCount: Int, var typedCount: Int, var lastVisitTime: Long)
