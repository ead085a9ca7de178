package com.torvizo.wkcast.ad

import android.app.Activity

/** The native ad loader under the name and callback shape the live list uses. */
object AdManager {
    interface AdLoadCallback {
        fun onAdFailed()
        fun onAdClicked()
        fun onAdLoaded(gdtNativeAd: BaseNativeAd)
        fun onAdClosed()
    }

    fun loadAd(activity: Activity, slot: String, callback: AdLoadCallback, count: Int) {
        AdCallbacks.loadNativeAd(activity, slot, object : AdCallbacks.AdLoadCallback {
            override fun onAdLoaded(gdtNativeAd: BaseNativeAd) = callback.onAdLoaded(gdtNativeAd)
            override fun onNoAd() = callback.onAdFailed()
        }, count)
    }
}
