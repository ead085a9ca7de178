package com.torvizo.wkcast.browser

class BrowserActivity : android.support.v7.app.AppCompatActivity()
