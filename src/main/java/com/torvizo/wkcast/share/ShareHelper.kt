package com.torvizo.wkcast.share

import android.app.Activity
import com.alibaba.android.arouter.launcher.ARouter

/** Opens the share page ("/page/share") for a web page. */
object ShareHelper {

    fun openSharePage(activity: Activity, url: String, title: String, msg: String, icon: String, fromPage: String) =
            openSharePageWithType(activity, url, title, msg, icon, fromPage, 1)

    fun openSharePageWithType(activity: Activity, url: String, title: String, msg: String, icon: String,
                              fromPage: String, fromType: Int) {
        ARouter.getInstance().build("/page/share")
                .withString("shareUrl", url)
                .withString("shareTitle", title)
                .withString("shareMsg", msg)
                .withString("shareImg", icon)
                .withString("fromPage", fromPage)
                .withInt("fromType", fromType)
                .navigation(activity)
    }
}
