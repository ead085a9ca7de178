package com.torvizo.wkcast.dialog

import android.content.Context
import com.torvizo.wkcast.config.ConfigClient

/**
 * The home page's second interstitial, tried when the main one is off: the ad of its own slot, offered
 * while the config's INTERSTITIAL_AD_AFTER_PUSHVIDEO_ON is 1.
 */
class SecondInterstitialHelper : InterstitialAdHelper("second_interstitial_ad") {
    companion object {
        private val instance = SecondInterstitialHelper()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun isEnabled(context: Context?) = context != null && ConfigClient.secondInterstitialSwitch.isOpen()
    }
}
