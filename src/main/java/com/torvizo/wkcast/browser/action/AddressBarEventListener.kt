package com.torvizo.wkcast.browser.action

import android.support.v7.app.AppCompatActivity

/** The host of an AddressBar: its page, told what to show once the input is done. */
interface AddressBarEventListener {
    val activity: AppCompatActivity

    /** showPage is false when the input was cancelled. */
    fun onInputComplete(url: String, showPage: Boolean)
}
