package com.torvizo.wkcast.ad

import android.app.Activity
import android.view.View
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.TTSplashAd
import com.qq.e.ads.nativ.NativeADUnifiedListener
import com.qq.e.ads.nativ.NativeUnifiedAD
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.comm.util.AdError
import com.torvizo.wkcast.ad.chuanshanjia.CSJAd
import com.torvizo.wkcast.ad.chuanshanjia.CSJFullScreenAd
import com.torvizo.wkcast.ad.chuanshanjia.CSJNativeExpressAd
import com.torvizo.wkcast.ad.chuanshanjia.CSJSdkManager
import com.torvizo.wkcast.ad.chuanshanjia.CSJSplashAd
import com.torvizo.wkcast.config.ConfigClient
import com.torvizo.wkcast.util.SharedPrefsHelper

/**
 * Loads the ad of a slot: AdConfigManager names the source, AdEntry's class for it says which SDK
 * request fills it, and the filled ad of that class goes to the caller.
 */
object AdCallbacks {
    interface AdLoadCallback {
        fun onAdLoaded(gdtNativeAd: BaseNativeAd)
        fun onNoAd()
        fun onUserPayed() {}
        fun onLowProbability() {}
    }

    /** Ad events of the express/banner wrapper; each caller implements the ones it needs. */
    interface AdListener {
        fun onAdLoaded(ad: BaseNativeAd?) {}
        fun onAdEmpty() {}
        fun onAdClosed(ad: BaseNativeAd?) {}
    }

    /**
     * Whether sharing is offered in place of the cast result and its ad (and a failed cast shows no
     * result page): the backend gives a share page and the user has cast successfully before
     * (PUSH_VIDEO_SUCCESS, which the result page has already counted for a success it shows).
     */
    object ShareEligibility {
        fun check(activity: Activity): Boolean = ConfigClient.shareUrl.value().isNotEmpty() &&
                SharedPrefsHelper.getPreference(activity, SharedPrefsHelper.PUSH_VIDEO_SUCCESS, 0) as Int > 1
    }

    /** The last ad loaded for each slot. */
    private val loaded = HashMap<String, BaseNativeAd>()

    fun loadedAd(slot: String): BaseNativeAd? = loaded[slot]

    fun loadNativeAd(activity: Activity, slot: String, callback: AdLoadCallback, count: Int = 1) {
        AdConfigManager.getInstance().getAdEntry(slot) { entry ->
            val done = { ad: BaseNativeAd ->
                loaded[slot] = ad
                callback.onAdLoaded(ad)
            }
            when (val ad = entry?.nativeAd) {
                null -> callback.onNoAd()
                is SelfFloatAd -> if (ad.isValid) done(ad) else callback.onNoAd()
                is GDTNativeAd2 -> NativeUnifiedAD(activity, ADConstants.GDT_APPID, entry.slotId, object : NativeADUnifiedListener {
                    override fun onADLoaded(ads: List<NativeUnifiedADData>) = done(GDTNativeAd2(ads, entry.slotId, ad.adData))
                    override fun onNoAD(error: AdError) = callback.onNoAd()
                }).loadData(count)
                else -> loadCsj(activity, entry, ad, done, callback)
            }
        }
    }

    private fun loadCsj(activity: Activity, entry: AdEntry, ad: BaseNativeAd, done: (BaseNativeAd) -> Unit, callback: AdLoadCallback) {
        val native = CSJSdkManager.getAdManager()?.createAdNative(activity) ?: return callback.onNoAd()
        val slot = AdSlot.Builder().setCodeId(entry.slotId).build()
        when (ad) {
            is CSJSplashAd -> native.loadSplashAd(slot, object : TTAdNative.SplashAdListener {
                override fun onError(code: Int, message: String) = callback.onNoAd()
                override fun onSplashAdLoad(loadedAd: TTSplashAd) = done(CSJSplashAd(loadedAd, entry.slotId, ad.adData))
            })
            is CSJFullScreenAd -> native.loadFullScreenVideoAd(slot, object : TTAdNative.FullScreenVideoAdListener {
                override fun onError(code: Int, message: String) = callback.onNoAd()
                override fun onFullScreenVideoAdLoad(loadedAd: TTFullScreenVideoAd) =
                    done(CSJFullScreenAd(loadedAd, entry.slotId, ad.addata))
            })
            is CSJNativeExpressAd -> native.loadNativeExpressAd(slot, object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, message: String) = callback.onNoAd()
                override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>) =
                    done(CSJNativeExpressAd(ads[0], entry.slotId, ad.addata))
            })
            is CSJAd -> native.loadNativeAd(slot, object : TTAdNative.NativeAdListener {
                override fun onError(code: Int, message: String) = callback.onNoAd()
                override fun onNativeAdLoad(ads: List<TTNativeAd>) = done(CSJAd(ads, entry.slotId, ad.addata))
            })
            else -> callback.onNoAd()
        }
    }

    /** A tap on the slot's ad view: the ad reports it. */
    fun reportClick(activity: Activity, view: View, slot: String) {
        loaded[slot]?.onClicked(activity, view)
    }
}
