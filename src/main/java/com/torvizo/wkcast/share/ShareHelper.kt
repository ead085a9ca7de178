/*
 * openSharePage and openSharePageWithType pack the page data into extras and navigate through
 * ARouter. shareWebPage wraps the page in a UMWeb and starts a Umeng ShareAction, whose outcome
 * reaches the given listener. handleShareError shows a failure as a short toast.
 */
package com.torvizo.wkcast.share

import android.app.Activity
import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.torvizo.wkcast.R
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

/** Opens the share page ("/page/share") for a web page, and shares a web page through Umeng. */
object ShareHelper {

    /**
     * This is the plain form, with FROM_TYPE_NORMAL as the place the share was opened from.
     */
    fun openSharePage(activity: Activity, url: String, title: String, msg: String, icon: String, fromPage: String) =
            openSharePageWithType(activity, url, title, msg, icon, fromPage, ShareActivity.FROM_TYPE_NORMAL)

    fun openSharePageWithType(activity: Activity, url: String, title: String, msg: String, icon: String,
                              fromPage: String, fromType: Int) {
        // The route path and extra keys must match what the share page reads, or its fields keep
        // their defaults.
        ARouter.getInstance().build("/page/share")
                .withString(ShareActivity.SHARE_URL, url)
                .withString(ShareActivity.SHARE_TITLE, title)
                .withString(ShareActivity.SHARE_MSG, msg)
                .withString(ShareActivity.SHARE_ICON, icon)
                .withString(ShareActivity.FROM_PAGE, fromPage)
                .withInt(ShareActivity.FROM_TYPE, fromType)
                .navigation(activity)
    }

    /** Throws when Umeng is not initialised. */
    fun shareWebPage(activity: Activity, platform: SHARE_MEDIA, url: String, title: String?, icon: String?, msg: String?,
                     listener: UMShareListener) {
        val web = UMWeb(url)
        web.setTitle(title)
        web.setThumb(icon)
        web.setDescription(msg)
        ShareAction(activity).setPlatform(platform).withMedia(web).setCallback(listener).share()
    }

    fun handleShareError(t: Throwable?, activity: Activity) {
        // When t or its message is null, an empty string fills the format argument.
        Toast.makeText(activity, activity.getString(R.string.share_failed, t?.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
