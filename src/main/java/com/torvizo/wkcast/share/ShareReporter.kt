package com.torvizo.wkcast.share

import android.app.Activity
import com.torvizo.wkcast.analytics.Analytics

/** Reports a share and where it was opened from (ShareActivity.FROM_TYPE_*). */
object ShareReporter {
    fun reportShare(activity: Activity, fromType: Int) {
        Analytics.onEvent(activity, "share_report", fromType.toString())
    }
}
