/*
 * Checks the home screen's TabBallGroup: its labels, which tab ends up checked, and the Analytics
 * log lines that tab changes and cached config switches produce. Each test may write config with
 * cacheConfig, then starts a home through tabs, and tearDown closes every home so the next test
 * starts fresh.
 */
package com.torvizo.wkcast.main

import android.widget.RadioButton
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.cacheConfig
import com.torvizo.wkcast.closeHomes
import com.torvizo.wkcast.maintab.TabBallAdapter.TabDefaults
import com.torvizo.wkcast.maintab.TabBallGroup
import com.torvizo.wkcast.startHome
import com.torvizo.wkcast.util.SharedPrefsHelper
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() = closeHomes()

    /**
     * Starts a new home on every call, so config cached just before is what that home reads.
     */
    private fun tabs() = startHome().get()
        .findViewById<TabBallGroup>(R.id.main_tabs)

    @Test
    fun startShowsThreeTabsWithTheFirstChecked() {
        assertTrue(CastApplication.getInstance().isDbReady())
        val tabs = tabs()
        val labels = (0 until tabs.childCount).map { (tabs.getChildAt(it) as RadioButton).text.toString() }
        assertEquals(listOf("全网", "直播", "我的"), labels)
        assertEquals(TabDefaults.TAB_MAIN, tabs.checkedRadioButtonId)
    }

    @Test
    fun tappingATabChecksIt() {
        val tabs = tabs()
        tabs.getChildAt(2).performClick()
        assertEquals(TabDefaults.TAB_MY, tabs.checkedRadioButtonId)
        tabs.checkPosition(1)
        assertEquals(TabDefaults.TAB_LIVE, tabs.checkedRadioButtonId)
        // Position 3 is past the three tabs, so the check stays on the live tab.
        tabs.checkPosition(3)
        assertEquals(TabDefaults.TAB_LIVE, tabs.checkedRadioButtonId)
        tabs.checkPosition(0)
        // each page's statistics end as it is hidden and start as it shows (我的 keeps none)
        assertEquals(listOf("start: 全网", "end: 全网", "start: 直播", "end: 直播", "start: 全网"),
                ShadowLog.getLogsForTag("Analytics").map { it.msg }.filter { it.startsWith("page ") }.map { it.removePrefix("page ") })
    }

    @Test
    fun liveSwitchOneLeavesTheLiveTabOut() {
        cacheConfig(SharedPrefsHelper.LIVE_SWITCH to 1)
        val tabs = tabs()
        // With LIVE_SWITCH at 1 only two tabs remain, so position 1 is now the last one, TAB_MY.
        assertEquals(2, tabs.childCount)
        tabs.checkPosition(1)
        assertEquals(TabDefaults.TAB_MY, tabs.checkedRadioButtonId)
    }

    @Test
    fun sdkSwitchEventIsLoggedOnlyWhenOpenForThisChannel() {
        // Counts over all homes started in this test, so each assert compares against the running
        // total.
        fun logged() = ShadowLog.getLogsForTag("Analytics").count { it.msg == "cdjm_sdk_open" }
        fun channels(vararg names: String) = "CDJM_SWITCH_CHANNELS" to JSONArray(names).toString()
        cacheConfig(SharedPrefsHelper.CDJM_SWITCH to 1, channels("other"))
        tabs()
        // "other" alone does not match, so nothing is logged.
        assertEquals(0, logged())
        cacheConfig(channels("other", "inland"))
        tabs()
        // Adding "inland" to the list makes the first home with a matching channel log the event
        // once.
        assertEquals(1, logged())
        cacheConfig(SharedPrefsHelper.CDJM_SWITCH to 0, channels("all"))
        tabs()
        // With CDJM_SWITCH at 0 the count stays at 1 even though the list holds "all".
        assertEquals(1, logged())
    }
}
