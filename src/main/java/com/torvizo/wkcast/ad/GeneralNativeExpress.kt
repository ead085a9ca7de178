/*
 * Wraps a native express ad and shows it inside a dialog fragment. Loading starts as soon as the
 * object is built, and tryShowAdDialog later opens GdtNativeAd2Dialog bound to this wrapper. When
 * the dialog is dismissed, notifyClosed reports the close back through the base class. The ad
 * event callbacks do nothing here.
 */
package com.torvizo.wkcast.ad

import android.support.v4.app.FragmentActivity
import com.torvizo.wkcast.util.Logger

class GeneralNativeExpress(act: FragmentActivity, adKey: String, adSizeWidth: Int) :
    NativeExpressAdWrapper(act, adKey, adSizeWidth) {
    private var mGdtNativeAdDialog: GdtNativeAd2Dialog? = null

    init {
        // Only the width is passed; the other loadAd arguments are null and zero.
        loadAd(null, adSizeWidth, 0, null)
    }

    /**
     * Closes any open dialog before the base class tears down the ad.
     */
    override fun destoryAd() {
        mGdtNativeAdDialog?.dismissAllowingStateLoss()
        super.destoryAd()
    }

    override fun onNoLoadByVIP() {

    }

    override fun onAdFailed() {

    }

    override fun onAdClicked() {

    }

    override fun onAdClosed() {

    }

    override fun onAdExposed() {

    }

    override fun onAdReady() {
    }

    fun tryShowAdDialog() {
        if (!isShowable()) {
            return
        }
        // The tag lookup stops a second dialog from being stacked over one that is already
        // attached.
        if (activity?.supportFragmentManager?.findFragmentByTag("GdtNativeAd2Dialog") == null) {
            mGdtNativeAdDialog?.dismissAllowingStateLoss()
            mGdtNativeAdDialog = GdtNativeAd2Dialog.newInstance()
            mGdtNativeAdDialog!!.setListener(object : GdtNativeAd2Dialog.GdtNativeAd2DialogListener {
                override fun onCloseClicked() {
                }

                override fun onDismiss() {
                    notifyClosed()
                    // Clearing the reference lets the next call build a new dialog.
                    mGdtNativeAdDialog = null
                }
            })
            mGdtNativeAdDialog!!.setBinder(this)
            mGdtNativeAdDialog!!.showIfNotShown(activity!!.supportFragmentManager)
            Logger.log("show interstitial ad key: $adKey")
        }
    }

}
