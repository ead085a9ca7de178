package com.torvizo.wkcast.ad

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.torvizo.wkcast.R
import com.torvizo.wkcast.ad.chuanshanjia.CSJNativeExpressAd

/**
 * Loads the ad of one slot key and renders it into a container: an express ad's own view, any
 * other ad as a banner (image, title, description). The pages override the callbacks they need.
 */
open class NativeExpressAdWrapper() {
    private var host: Activity? = null
    val activity: FragmentActivity? get() = host as? FragmentActivity
    var adKey: String = ""
        private set
    private var width = 0
    private var ad: BaseNativeAd? = null
    private var container: ViewGroup? = null
    private var listener: AdCallbacks.AdListener? = null

    constructor(act: FragmentActivity, adKey: String, width: Int) : this() {
        init(act, adKey, width)
    }

    fun init(activity: Activity, adKey: String, width: Int) {
        host = activity
        this.adKey = adKey
        this.width = width
    }

    fun load(activity: Activity, slot: String, width: Int) {
        init(activity, slot, width)
        requestAd()
    }

    fun loadAd(extra: Any?, width: Int, height: Int, listener: AdCallbacks.AdListener?) {
        this.width = width
        if (listener != null) this.listener = listener
        requestAd()
    }

    fun requestAd() {
        val act = host ?: return
        val wrapper = this
        AdCallbacks.loadNativeAd(act, adKey, object : AdCallbacks.AdLoadCallback {
            override fun onAdLoaded(gdtNativeAd: BaseNativeAd) {
                ad = gdtNativeAd
                wrapper.onAdLoaded()
                wrapper.onAdReady()
                listener?.onAdReceived(gdtNativeAd)
                listener?.onAdLoaded(gdtNativeAd)
            }

            override fun onNoAd() {
                ad = null
                wrapper.onNoAd()
                wrapper.onAdFailed()
                listener?.onAdEmpty()
                listener?.onNoAd()
            }

            override fun onUserPayed() = wrapper.onNoLoadByVIP()
        })
    }

    fun attach(container: ViewGroup, listener: AdCallbacks.AdListener) {
        this.container = container
        this.listener = listener
    }

    fun show(container: ViewGroup, listener: AdCallbacks.AdListener) = attach(container, listener)

    fun isAdReady(): Boolean = ad?.let { it.isReady && !it.isExpired } ?: false

    fun isShowable(): Boolean = isAdReady() && host?.isFinishing == false

    fun bindExpress(container: ViewGroup) = render(container, 0)

    fun showDefault(container: ViewGroup) = render(container, 0)

    fun showAd(container: ViewGroup) = render(container, 0)

    fun attachTo(container: ViewGroup) = render(container, 0)

    fun bindBanner(container: ViewGroup, layout: Int) = render(container, layout)

    fun showLayout(container: ViewGroup, layout: Int) = render(container, layout)

    private fun render(container: ViewGroup, layout: Int) {
        val ad = ad ?: return
        val act = host ?: return
        val express = if (layout == 0 && ad is CSJNativeExpressAd) ad.currentAd?.expressAdView else null
        val view = express ?: LayoutInflater.from(act).inflate(if (layout == 0) R.layout.ad_native_like_banner else layout,
                container, false).also { bindTexts(act, it, ad) }
        (view.parent as? ViewGroup)?.removeView(view)
        container.removeAllViews()
        container.addView(view)
        this.container = container
        view.setOnClickListener {
            ad.onClicked(act, it)
            onClicked()
            onAdClick()
            onAdClicked()
        }
        ad.onExposed(act, view)
        onADShowed()
        onAdShow()
        onAdExposed()
    }

    private fun bindTexts(act: Activity, view: View, ad: BaseNativeAd) {
        view.findViewById<TextView>(R.id.ad_title)?.text = ad.title
        view.findViewById<TextView>(R.id.ad_desc)?.text = ad.getDesc()
        view.findViewById<ImageView>(R.id.ad_pic)?.let { Glide.with(act).load(ad.imageUrl).into(it) }
    }

    fun notifyClosed() {
        onClosed()
        onAdDismiss()
        onAdClosed()
        listener?.onAdClosed(ad)
    }

    fun destroy() = destoryAd()

    open fun destoryAd() {
        ad?.release()
        ad = null
        container?.removeAllViews()
        onAdDestroyed()
    }

    open fun onAdReady() {}
    open fun onAdFailed() {}
    open fun onAdShow() {}
    open fun onAdClick() {}
    open fun onAdDismiss() {}
    open fun onRenderFail() {}
    open fun onNoLoadByVIP() {}
    open fun onNoAd() {}
    open fun onClicked() {}
    open fun onClosed() {}
    open fun onADShowed() {}
    open fun onAdLoaded() {}
    open fun onAdClicked() {}
    open fun onAdExposed() {}
    open fun onAdClosed() {}
    open fun onAdDestroyed() {}
}
