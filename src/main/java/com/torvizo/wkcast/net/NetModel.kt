package com.torvizo.wkcast.net

import android.text.TextUtils
import com.orm.dsl.Column
import com.torvizo.wkcast.dbmodel.WkSugarRecord

/**
 * A website tile of the home page, and a row of the website history: its router is the site's
 * address (column NET_ADDR), with how often it was opened.
 */
class NetModel() : WkSugarRecord() {
    var netName = ""
    var netPic = ""
    @field:Column(name = "NET_ADDR")
    var router = ""
    var playerCount = 0
    var isValid = false

    constructor(netName: String, netPic: String, router: String) : this() {
        this.netName = netName
        this.netPic = netPic
        this.router = router
    }

    fun checkRight() = !TextUtils.isEmpty(netName) && !TextUtils.isEmpty(router)
}
