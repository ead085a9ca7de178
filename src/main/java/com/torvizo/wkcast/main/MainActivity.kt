package com.torvizo.wkcast.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.torvizo.wkcast.R
import com.torvizo.wkcast.maintab.TabBallAdapter
import com.torvizo.wkcast.maintab.TabBallGroup
import com.torvizo.wkcast.playcontrol.FloatDpadView

/**
 * The launcher: the tab bar at the bottom, and above it the page of the checked tab.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val adapter = TabBallAdapter(this)
        val tabs = findViewById<TabBallGroup>(R.id.main_tabs)
        tabs.setButtonFactory(adapter).setItems(adapter.items)
        tabs.setOnCheckedChangeListener { _, checkedId -> showPage(checkedId) }
        tabs.checkPosition(0)
        SdkSwitchHelper.checkCdjmSwitch(this)
        SdkSwitchHelper.checkYbkjSwitch(this)
    }

    override fun onResume() {
        super.onResume()
        FloatDpadView.getInstance(this).showFloatView()
    }

    override fun onPause() {
        super.onPause()
        FloatDpadView.getInstance(this).dismissFloatView()
    }

    private fun showPage(tabId: Int) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        fm.fragments.forEach { transaction.hide(it) }
        val tag = "tab$tabId"
        val page = fm.findFragmentByTag(tag) ?: newPage(tabId).also { transaction.add(R.id.main_page, it, tag) }
        // the pages' statistics (UmBaseFragment) follow the hint: the others end, then this one starts
        fm.fragments.filter { it !== page }.forEach { it.userVisibleHint = false }
        transaction.show(page)
        transaction.commitNowAllowingStateLoss()
        page.userVisibleHint = true
    }

    /** The page of each tab (TabBallAdapter's TAB_MAIN, TAB_LIVE, TAB_MY). */
    private fun newPage(tabId: Int): Fragment = when (tabId) {
        TabBallAdapter.TabDefaults.TAB_MAIN -> MainFragment()
        TabBallAdapter.TabDefaults.TAB_LIVE -> LiveFragment()
        else -> MyFragment()
    }
}
