package com.torvizo.wkcast.browser

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.torvizo.wkcast.R
import com.torvizo.wkcast.browser.action.AddressBar
import com.torvizo.wkcast.browser.action.AddressBarEventListener
import com.torvizo.wkcast.search.SearchEngineUtils

/**
 * The browser, opened by the home page's search box: the address bar (with its suggestions and the
 * search engines to pick from) over the web page.
 */
class BrowserActivity : AppCompatActivity(), AddressBarEventListener {
    private lateinit var addressBar: AddressBar
    private lateinit var webViewFragment: WebViewFragment

    override val activity: AppCompatActivity
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        webViewFragment = supportFragmentManager.findFragmentById(R.id.browser_page) as WebViewFragment
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        addressBar = AddressBar(toolbar, this, findViewById<ListView>(R.id.tips_list))
        addressBar.initialize()
        addressBar.showDefaultSuggestion(this)
        showSearchEngines(toolbar.findViewById(R.id.llSelectEngine))
        addressBar.requestFocusAndShowKeyboard(this)
    }

    /** One button for each engine; the one picked becomes the current engine. */
    private fun showSearchEngines(group: ViewGroup) {
        val engines = SearchEngineUtils.instance
        for (engine in engines.getSearchEngineList()) {
            val button = layoutInflater.inflate(R.layout.item_search_engine, group, false) as TextView
            button.text = engine.name
            button.isSelected = engine.key == engines.getCurrentEngine(this)?.key
            button.setOnClickListener {
                engines.setCurrentEngine(this, engine)
                for (i in 0 until group.childCount) group.getChildAt(i).isSelected = group.getChildAt(i) === button
            }
            group.addView(button)
        }
    }

    override fun onPause() {
        super.onPause()
        addressBar.activityIsPausing()
    }

    override fun onInputComplete(url: String, showPage: Boolean) {
        if (showPage) webViewFragment.loadUrl(url)
    }

    fun onUrlTitleChange(title: String, url: String) = addressBar.onUrlTitleChange(title, url)

    /**
     * No page of the app starts the browser to cast by itself: there is never an auto-cast process,
     * and the notices that would move one on have nothing to do.
     */
    fun isInAutoCastProcess() = false

    fun notifyVideoReady() {
    }

    fun notifyCastFailure() {
    }
}
