/*
 * Keeps a host activity and a slot key, and loads that slot's ad through AdCallbacks.loadNativeAd.
 * When the ad arrives it is stored, then the onAdReady or onAdFailed hook runs, then the listener
 * is told. init, either through the constructor or load, must come before requestAd, or no request
 * is made. showAd renders the stored ad into a container, reports its exposure and wires its
 * click. destoryAd releases the ad and empties the last container used.
 */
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
    private var ad: BaseNativeAd? = null
    private var container: ViewGroup? = null
    private var listener: AdCallbacks.AdListener? = null

    constructor(act: FragmentActivity, adKey: String, width: Int) : this() {
        init(act, adKey, width)
    }

    fun init(activity: Activity, adKey: String, width: Int) {
        host = activity
        this.adKey = adKey
    }

    fun load(activity: Activity, slot: String, width: Int) {
        init(activity, slot, width)
        requestAd()
    }

    fun loadAd(extra: Any?, width: Int, height: Int, listener: AdCallbacks.AdListener?) {
        // A null listener keeps the one already set by attach or an earlier call.
        if (listener != null) this.listener = listener
        requestAd()
    }

    fun requestAd() {
        // Without a host, for example when init was never called, nothing is requested and no
        // callback runs.
        val act = host ?: return
        val wrapper = this
        // Every call starts a new load, and each result overwrites ad.
        AdCallbacks.loadNativeAd(act, adKey, object : AdCallbacks.AdLoadCallback {
            override fun onAdLoaded(gdtNativeAd: BaseNativeAd) {
                ad = gdtNativeAd
                wrapper.onAdReady()
                listener?.onAdLoaded(gdtNativeAd)
            }

            override fun onNoAd() {
                // Clearing ad makes isAdReady false, so a later showAd shows nothing.
                ad = null
                wrapper.onAdFailed()
                listener?.onAdEmpty()
            }
        })
    }

    fun attach(container: ViewGroup, listener: AdCallbacks.AdListener) {
        this.container = container
        this.listener = listener
    }

    /**
     * False when there is no ad, when it is not ready, or when it has expired.
     */
    fun isAdReady(): Boolean = ad?.let { it.isReady && !it.isExpired } ?: false

    /**
     * Also false when there is no host, because null == false is false.
     */
    fun isShowable(): Boolean = isAdReady() && host?.isFinishing == false

    /** Shows the ad in container: an express ad's own view, else the texts in layout (0: the plain banner). */
    @JvmOverloads
    fun showAd(container: ViewGroup, layout: Int = 0) {
        val ad = ad ?: return
        val act = host ?: return
        // An express ad's own view is used only with the default layout. A custom layout always
        // gets the texts filled in.
        val express = if (layout == 0 && ad is CSJNativeExpressAd) ad.currentAd?.expressAdView else null
        val view = express ?: LayoutInflater.from(act).inflate(if (layout == 0) R.layout.ad_native_like_banner else layout,
                container, false).also { bindTexts(act, it, ad) }
        (view.parent as? ViewGroup)?.removeView(view)
        // The container holds only this ad: anything in it before is removed.
        container.removeAllViews()
        container.addView(view)
        this.container = container
        // A tap goes first to the ad, which reports it, and then to the onAdClicked hook.
        view.setOnClickListener {
            ad.onClicked(act, it)
            onAdClicked()
        }
        // Exposure is reported on every showAd call, so showing the ad again reports again.
        ad.onExposed(act, view)
        onAdExposed()
    }

    private fun bindTexts(act: Activity, view: View, ad: BaseNativeAd) {
        view.findViewById<TextView>(R.id.ad_title)?.text = ad.title
        view.findViewById<TextView>(R.id.ad_desc)?.text = ad.description
        view.findViewById<ImageView>(R.id.ad_pic)?.let { Glide.with(act).load(ad.imageUrl).into(it) }
    }

    fun notifyClosed() {
        onAdClosed()
        listener?.onAdClosed(ad)
    }

    open fun destoryAd() {
        // Release runs before the field is cleared. The container emptied is the one set by attach
        // or the last showAd.
        ad?.release()
        ad = null
        container?.removeAllViews()
        onAdDestroyed()
    }

    open fun onAdReady() {}
    open fun onAdFailed() {}
    open fun onRenderFail() {}
    open fun onNoLoadByVIP() {}
    open fun onAdClicked() {}
    open fun onAdExposed() {}
    open fun onAdClosed() {}
    open fun onAdDestroyed() {}
}
