package com.torvizo.wkcast.ad

import android.app.Activity

/** Synchronous form of the loader: answers the ad already loaded for the slot and loads the next one. */
object NativeAdLoader {
    fun getAdId(): String = "video_recmd_ad"

    fun loadAd(activity: Activity, slot: String): BaseNativeAd? {
        val ad = AdCallbacks.loadedAd(slot)
        AdCallbacks.loadNativeAd(activity, slot, object : AdCallbacks.AdLoadCallback {
            override fun onAdLoaded(gdtNativeAd: BaseNativeAd) {}
            override fun onNoAd() {}
        })
        return ad
    }
}
