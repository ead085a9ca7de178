package com.torvizo.wkcast

import android.app.Activity
import android.net.Uri
import com.alibaba.android.arouter.launcher.ARouter

object RouterUtils {
    /** Opens an app page by its ARouter path; a query after the path gives the page's extras. */
    object PageRouter {
        @JvmStatic
        fun openPage(path: String, activity: Activity?) {
            ARouter.getInstance().build(Uri.parse(path)).navigation(activity)
        }
    }
}
