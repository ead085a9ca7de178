package com.torvizo.wkcast.activity

import android.support.v7.app.AppCompatActivity

/** The base of the app's pages. */
open class BaseActivity : AppCompatActivity()
