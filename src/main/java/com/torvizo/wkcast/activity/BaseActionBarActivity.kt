package com.torvizo.wkcast.activity

import android.os.Bundle
import com.torvizo.wkcast.analytics.Analytics

/**
 * A page under an action bar that shows its title (theme ActionBarTheme in the manifest). It reports
 * itself to the page statistics under getStatePageName while it is shown.
 */
abstract class BaseActionBarActivity : BaseActivity() {
    /** True from onCreate until the page is destroyed. */
    var isOncreate = false
        private set

    abstract fun getStatePageName(): String

    fun isActivityAlive() = isOncreate && !isFinishing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isOncreate = true
    }

    override fun onResume() {
        super.onResume()
        Analytics.onPageStart(this, getStatePageName())
    }

    override fun onPause() {
        super.onPause()
        Analytics.onPageEnd(this, getStatePageName())
    }

    override fun onDestroy() {
        isOncreate = false
        super.onDestroy()
    }
}
