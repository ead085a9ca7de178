package com.torvizo.wkcast.browser.bookmark

import com.torvizo.wkcast.dbmodel.WkSugarRecord

/** A bookmarked page, found by the MD5 of its URL (column URL_MD5). */
class BookmarkModel : WkSugarRecord() {
    var title: String = ""
    var url: String = ""
    var urlMd5: String = ""
}
