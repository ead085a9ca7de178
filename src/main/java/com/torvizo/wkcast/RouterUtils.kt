package com.torvizo.wkcast

import android.app.Activity
import com.alibaba.android.arouter.launcher.ARouter

object RouterUtils {
    /** Opens an app page by its ARouter path. */
    object PageRouter {
        @JvmStatic
        fun openPage(path: String, activity: Activity?) {
            ARouter.getInstance().build(path).navigation(activity)
        }
    }
}
