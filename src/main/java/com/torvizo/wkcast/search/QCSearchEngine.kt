package com.torvizo.wkcast.search

import android.text.TextUtils

/** One search engine of the backend's list; the keyword is appended to searchUrl. */
class QCSearchEngine(val key: String, val icon: String, val searchUrl: String, val name: String) {
    fun isValid() = !TextUtils.isEmpty(searchUrl) && !TextUtils.isEmpty(name)
}
