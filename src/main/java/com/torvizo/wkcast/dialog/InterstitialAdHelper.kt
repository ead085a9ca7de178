package com.torvizo.wkcast.dialog

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import com.torvizo.wkcast.ad.AdCallbacks
import com.torvizo.wkcast.ad.BaseNativeAd
import com.torvizo.wkcast.ad.GdtNativeAdDialog
import com.torvizo.wkcast.config.ConfigClient

/**
 * The home page's main interstitial: the native ad of its slot in an ad dialog, offered while the
 * config's INTERSTITIAL_AD_MAIN_PAGE_ON is 1.
 */
open class InterstitialAdHelper(private val slot: String) {
    companion object {
        private val instance = InterstitialAdHelper("main_interstitial_ad")

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun isEnabled(context: Context?) = context != null && ConfigClient.mainInterstitialSwitch.isOpen()
    }

    /** Loads the slot's ad and shows it once loaded, unless the page has gone meanwhile. */
    fun show(activity: FragmentActivity?, fragmentManager: FragmentManager) {
        activity ?: return
        AdCallbacks.loadNativeAd(activity, slot, object : AdCallbacks.AdLoadCallback {
            override fun onAdLoaded(gdtNativeAd: BaseNativeAd) {
                if (!activity.isFinishing && !fragmentManager.isStateSaved) {
                    GdtNativeAdDialog.newInstance(gdtNativeAd).show(fragmentManager)
                }
            }

            override fun onNoAd() {}
        })
    }
}
