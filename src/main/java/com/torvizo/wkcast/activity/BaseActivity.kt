package com.torvizo.wkcast.activity

import android.support.v7.app.AppCompatActivity
import com.gyf.barlibrary.ImmersionBar

/** The base of the app's pages: a support activity that keeps the status bar (ImmersionBar) a page sets. */
open class BaseActivity : AppCompatActivity() {
    private lateinit var bar: ImmersionBar

    fun setImmersionBar(immersionBar: ImmersionBar) {
        bar = immersionBar
    }

    fun getImmersionBar(): ImmersionBar = bar
}
