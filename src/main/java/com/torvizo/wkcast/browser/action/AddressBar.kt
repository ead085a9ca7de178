/*
 * Drives a browser toolbar's address field between two modes: SHOW, where it displays the current
 * page title with close and device buttons, and INPUT, where it is editable with suggestions, an
 * engine selector and a go/search/cancel button. Focus loss, the ENTER key, the back key, the
 * action button and suggestion clicks all end in onInputComplete, which turns the text into a URL,
 * reports it to AddressBarEventListener and returns to SHOW. currentHistoryItem is the shared
 * record of the page shown: onUrlTitleChange updates it and writes history, and cancelling
 * restores the field from it. initialize() must be called after construction to attach the
 * listeners and enter INPUT.
 */
package com.torvizo.wkcast.browser.action

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.transitionseverywhere.ChangeBounds
import com.transitionseverywhere.TransitionManager
import com.transitionseverywhere.TransitionSet
import com.tencent.bugly.crashreport.CrashReport
import com.torvizo.wkcast.R
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.browser.SearchEngine
import com.torvizo.wkcast.browser.db.DatabaseManager
import com.torvizo.wkcast.browser.db.URLItem
import com.torvizo.wkcast.device.DeviceDialogFragment
import com.torvizo.wkcast.util.UrlUtils

/**
 * The toolbar must contain every view id looked up in init, and each found view must match its
 * field's declared type, or construction fails.
 */
class AddressBar(toolbarView: Toolbar, private val addressBarEventListener: AddressBarEventListener, var tipsListView: ListView) : View.OnClickListener {

    protected val llSelectEngine: LinearLayout
    protected val autoCompleteTextView: EditText
    private val finishButton: ImageView
    private val clearInputButton: ImageView
    private val addressActionButton: TextView
    private val deviceButton: ImageView
    /**
     * The toolbar itself; changeStatus starts its layout transitions on this group so the edit
     * field's bounds animate between modes.
     */
    private val container: ViewGroup
    // Cancelling before anything was typed closes the page
    private var isFirstInput = true

    /**
     * Starts as UNKNOWN, which no branch ever sets again, so the first changeStatus(INPUT) from
     * initialize() is not skipped by the same-status check.
     */
    private var status = AddressStatus.UNKNOWN

    private val suggestAdapter: SuggestAdapter
    private val addressFrame: ViewGroup
    /**
     * One mutable instance for the page shown: onInputComplete and onUrlTitleChange overwrite its
     * fields in place, gaining focus loads its url into the field, and cancelling shows its title
     * again.
     */
    private val currentHistoryItem: URLItem = URLItem("", "", 0, 0, 0)

    init {
        llSelectEngine = toolbarView.findViewById(R.id.llSelectEngine)
        autoCompleteTextView = toolbarView.findViewById(R.id.address_edit)
        finishButton = toolbarView.findViewById(R.id.finish_button)
        clearInputButton = toolbarView.findViewById(R.id.clear_edit)
        addressActionButton = toolbarView.findViewById(R.id.address_action)
        deviceButton = toolbarView.findViewById(R.id.choose_device)
        container = toolbarView
        // The adapter is built from the listener's activity, so the listener must already expose
        // one when the bar is constructed.
        suggestAdapter = SuggestAdapter(addressBarEventListener.activity)
        addressFrame = toolbarView.findViewById(R.id.address_frame)
        // These three buttons and the device button are routed to this class's onClick, which
        // tells them apart by view id.
        finishButton.setOnClickListener(this)
        clearInputButton.setOnClickListener(this)
        addressActionButton.setOnClickListener(this)
        addressActionButton.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // Long-press reports the raw text straight to the listener, bypassing the
                // search-URL conversion and formatting of the private onInputComplete and leaving
                // the status unchanged; a page is requested only when the field is not empty.
                addressBarEventListener.onInputComplete(autoCompleteTextView.text.toString(), getAddressEditStatus() != AddressEditStatus.HAS_NOTHING)
                return true
            }
        })
        deviceButton.setOnClickListener(this)
    }

    /**
     * These are set after init because Kotlin runs initializers in declaration order, and
     * autoCompleteTextView has to be assigned before it is passed to addTarget(). Moving them above init
     * would hand it an unassigned field.
     */
    private val toInputTransition = TransitionSet().addTransition(ChangeBounds()).addTarget(autoCompleteTextView)
    private val toShowTransition = TransitionSet().addTransition(ChangeBounds()).addTarget(autoCompleteTextView)
    /**
     * Each of the three handled suggestion kinds hides the list and engine selector and commits
     * without cancelling; any other item type is ignored.
     */
    private val onAddressSuggestionClickedListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val item = suggestAdapter.getItem(position) as BaseCompletionItem
            if (item is SearchPromptItem) {
                Analytics.onEvent(addressBarEventListener.activity, "browser_search_prompt")
                Analytics.onEvent(addressBarEventListener.activity, "browser_search_prompt_key", item.text)
                tipsListView.visibility = View.GONE
                llSelectEngine.visibility = View.GONE
                // The prompt text becomes a search URL here, and onInputComplete still applies its
                // own URL check and formatting to the result.
                onInputComplete(SearchEngine.buildSearchUrl(addressBarEventListener.activity, item.text), false)
            } else if (item is HistoryItem) {
                tipsListView.visibility = View.GONE
                llSelectEngine.visibility = View.GONE
                onInputComplete(item.url, false)
            } else if (item is WebSuggestionItem) {
                tipsListView.visibility = View.GONE
                llSelectEngine.visibility = View.GONE
                onInputComplete(item.getUrl(), false)
            }
        }
    }
    private val onEditorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            try {
                // Only a real ENTER key-down commits; its key-up is taken too. Editor actions that
                // arrive without an event return false and are left to the default handling.
                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action != KeyEvent.ACTION_DOWN) return true
                    tipsListView.visibility = View.GONE
                    llSelectEngine.visibility = View.GONE
                    val s = view.text.toString()
                    onInputComplete(s, false)
                    return true
                }
            } catch (e1: Exception) {
                // Failures are reported and swallowed, then the method falls through to return
                // false.
                CrashReport.postCatchedException(e1)
            }

            return false
        }
    }
    private val onKeyListener = object : View.OnKeyListener {
        override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
            // BACK while editing commits as a cancel: the field reverts to the last title and the
            // listener is told not to show a page.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onInputComplete(autoCompleteTextView.text.toString(), true)
                return true
            }
            return false
        }
    }
    /**
     * Cleared only for the duration of activityIsPausing, so the text reset during its cancel does
     * not start a suggestion filter.
     */
    private var suggestEnabled = true
    private val onEditorTextChangeListener = EditorTextChangeListener()
    private val onFocusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            autoCompleteTextView.isCursorVisible = hasFocus
            // Gaining focus loads the current URL, not the title, for editing and switches to
            // INPUT; losing focus commits as a cancel, so the bar returns to SHOW with the last
            // title.
            if (hasFocus) {
                setTextWithoutFiltering(currentHistoryItem.url)
                changeStatus(AddressStatus.INPUT)
                // Selecting all is posted to run after the current focus handling, so the whole
                // URL ends up selected and the first keystroke replaces it.
                autoCompleteTextView.post(object : Runnable {
                    override fun run() {
                        try {
                            autoCompleteTextView.selectAll()
                        } catch (t: Throwable) {
                            CrashReport.postCatchedException(t)
                        }
                    }
                })

            } else {
                onInputComplete(autoCompleteTextView.text.toString(), true)
            }
        }
    }

    /**
     * setText fires EditorTextChangeListener, so non-empty text still reaches the suggestion
     * filter unless suggestEnabled is false, and it also clears isFirstInput.
     */
    private fun setTextWithoutFiltering(text: String) {
        autoCompleteTextView.setText(text)
    }

    /**
     * Must run once before the bar is used: it binds the suggestion list and all editor listeners,
     * then moves from UNKNOWN to INPUT so the bar starts in editing mode.
     */
    fun initialize() {
        tipsListView.adapter = suggestAdapter
        tipsListView.onItemClickListener = onAddressSuggestionClickedListener
        autoCompleteTextView.setImeActionLabel(addressBarEventListener.activity.getString(R.string.keyboard_enter), KeyEvent.KEYCODE_ENTER)
        autoCompleteTextView.setOnEditorActionListener(onEditorActionListener)
        autoCompleteTextView.onFocusChangeListener = onFocusChangeListener
        autoCompleteTextView.addTextChangedListener(onEditorTextChangeListener)
        autoCompleteTextView.setOnKeyListener(onKeyListener)
        changeStatus(AddressStatus.INPUT)
    }

    fun onUrlTitleChange(text: String, url: String) {
        var goToDb = false
        // The displayed text and history are touched only in SHOW, so a title arriving while the
        // user types does not overwrite the input; the stored url and title update in either mode.
        // Example: in SHOW with stored url a and new url b, the field shows the title and b goes
        // into history; a repeat call with b changes only title and time.
        if (status == AddressStatus.SHOW) {
            goToDb = url != currentHistoryItem.url
            setTextWithoutFiltering(text)
        }
        currentHistoryItem.url = url
        currentHistoryItem.title = text
        currentHistoryItem.lastVisitTime = System.currentTimeMillis()
        if (goToDb) {
            DatabaseManager.instance.insertHistoryAsync(currentHistoryItem)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.finish_button -> {
                Analytics.onEvent(addressBarEventListener.activity, "close_web")
                addressBarEventListener.activity.finish()
            }
            R.id.choose_device -> {
                Analytics.onEvent(addressBarEventListener.activity, "search_device", "BrowserActivity")
                val deviceDialogFragment = DeviceDialogFragment()
                deviceDialogFragment.show(addressBarEventListener.activity.supportFragmentManager, "device_dialog")
            }
            R.id.clear_edit -> {
                Analytics.onEvent(addressBarEventListener.activity, "clear_search_content")
                setTextWithoutFiltering("")
            }
            R.id.address_action -> {
                tipsListView.visibility = View.GONE
                llSelectEngine.visibility = View.GONE
                // An empty field commits as a cancel; any text commits and asks the listener to
                // load a page.
                onInputComplete(autoCompleteTextView.text.toString(), getAddressEditStatus() == AddressEditStatus.HAS_NOTHING)
                // This second check reads the field after onInputComplete replaced it with
                // currentHistoryItem.title, so the page closes only when that restored title
                // leaves the field empty and no non-empty text has passed through the field since
                // construction.
                if (getAddressEditStatus() == AddressEditStatus.HAS_NOTHING && isFirstInput) {
                    Analytics.onEvent(addressBarEventListener.activity, "close_web")
                    addressBarEventListener.activity.finish()
                }
            }
        }
    }

    /**
     * Shared end point for every commit and cancel. Text that isUrl rejects becomes a
     * search-engine URL, then both cases are formatted. Only a commit stores the URL as
     * currentHistoryItem's url and title; a cancel leaves the item alone, so the field reverts to
     * the previous title while the listener still receives the formatted URL with showPage false.
     * Example: typing cats and pressing ENTER stores and reports the search URL for cats with
     * showPage true.
     */
    private fun onInputComplete(text: String, isCancel: Boolean) {
        hideSoftKeyboard(addressBarEventListener.activity, autoCompleteTextView)
        var url: String? = text
        if (!UrlUtils.isUrl(url!!)) {
            url = SearchEngine.buildSearchUrl(addressBarEventListener.activity, url)
        }

        url = UrlUtils.formatUrl(url)
        val showPage: Boolean
        if (!isCancel) {
            currentHistoryItem.title = url
            currentHistoryItem.url = url
            showPage = true
        } else {
            showPage = false
        }
        setTextWithoutFiltering(currentHistoryItem.title)
        addressBarEventListener.onInputComplete(url, showPage)
        changeStatus(AddressStatus.SHOW)
    }

    private fun changeStatus(newStatus: AddressStatus) {
        // Same-status calls return early, so the animation and view changes run only on a real
        // mode change.
        if (newStatus == status) {
            return
        }
        when (newStatus) {
            AddressStatus.SHOW -> {
                // The delayed transition starts before any view changes so ChangeBounds animates
                // the edit field from its old bounds to the new layout.
                TransitionManager.beginDelayedTransition(container, toShowTransition)
                finishButton.visibility = View.VISIBLE
                deviceButton.visibility = View.VISIBLE
                clearInputButton.visibility = View.GONE
                addressActionButton.visibility = View.GONE
                tipsListView.visibility = View.GONE
                llSelectEngine.visibility = View.GONE
                addressFrame.setBackgroundResource(R.drawable.address_frame_show)
                val params = addressFrame.layoutParams as ViewGroup.MarginLayoutParams
                val margin = addressBarEventListener.activity.resources.getDimensionPixelSize(R.dimen.address_frame_margin)
                // SHOW keeps the side margins and sets top and bottom to address_frame_margin; the
                // INPUT branch below zeroes all four.
                params.setMargins(params.leftMargin, margin, params.rightMargin, margin)
            }
            AddressStatus.INPUT -> {
                TransitionManager.beginDelayedTransition(container, toInputTransition)
                finishButton.visibility = View.GONE
                deviceButton.visibility = View.GONE
                addressActionButton.visibility = View.VISIBLE
                tipsListView.visibility = View.VISIBLE
                llSelectEngine.visibility = View.VISIBLE
                addressFrame.setBackgroundResource(R.drawable.address_frame_input)
                val params = addressFrame.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(0, 0, 0, 0)
                // The label and clear button depend on the current text, so they are refreshed on
                // entering INPUT as well as on each text change.
                updateActionButton()
            }
            AddressStatus.UNKNOWN -> {
            }
        }
        status = newStatus
    }

    private fun getAddressEditStatus(): AddressEditStatus {
        val s = autoCompleteTextView.text.toString()
        // Empty text is HAS_NOTHING; otherwise UrlUtils.isUrl separates URLs from search words.
        if (TextUtils.isEmpty(s)) {
            return AddressEditStatus.HAS_NOTHING
        }
        return if (UrlUtils.isUrl(s)) {
            AddressEditStatus.HAS_URL
        } else {
            AddressEditStatus.HAS_WORDS
        }
    }

    private fun updateActionButton() {
        // The button reads go for a URL, search for words and cancel for an empty field, where the
        // clear button is also hidden.
        when (getAddressEditStatus()) {
            AddressEditStatus.HAS_URL -> {
                clearInputButton.visibility = View.VISIBLE
                addressActionButton.setText(R.string.address_action_go)
            }
            AddressEditStatus.HAS_WORDS -> {
                clearInputButton.visibility = View.VISIBLE
                addressActionButton.setText(R.string.address_action_search)
            }
            AddressEditStatus.HAS_NOTHING -> {
                clearInputButton.visibility = View.GONE
                addressActionButton.setText(R.string.address_action_cancel)
            }
        }
    }

    private inner class EditorTextChangeListener : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            try {
                // The action button is hidden in SHOW, so its label is only refreshed while in
                // INPUT.
                if (status == AddressStatus.INPUT) {
                    updateActionButton()
                }
                // Empty text is never filtered, nor text set while activityIsPausing cancels.
                if (suggestEnabled && charSequence != null && charSequence.length > 0) {
                    suggestAdapter.getFilter().filter(charSequence)
                }
                // Any non-empty change, typed or set by code, clears isFirstInput, and nothing in
                // the class sets it back to true.
                if (isFirstInput && (charSequence == null || charSequence.length != 0)) {
                    isFirstInput = false
                }
            } catch (e: Exception) {
                CrashReport.postCatchedException(e)
            }

        }

        override fun afterTextChanged(editable: Editable?) {}
    }

    fun hideSoftKeyboard(activity: Context, view: View) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of the view passed in; onInputComplete passes the address field.
        inputMethodManager.hideSoftInputFromWindow(view.applicationWindowToken, 0)
    }

    fun requestFocusAndShowKeyboard(activity: Context) {
        // requestFocus triggers onFocusChangeListener, which loads the URL and enters INPUT; the
        // keyboard request is delayed 200 ms so it follows the focus change, and its errors are
        // only reported.
        autoCompleteTextView.requestFocus()
        autoCompleteTextView.postDelayed(object : Runnable {
            override fun run() {
                try {
                    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(autoCompleteTextView, InputMethodManager.SHOW_IMPLICIT)
                } catch (e: Exception) {
                    CrashReport.postCatchedException(e)
                }

            }
        }, 200L)
    }

    fun activityIsPausing() {
        // Cancels any edit on pause so the bar returns to SHOW with the last title. Suggestions
        // are off around the call so the text reset does not start filtering, and because the
        // exception is caught inside, suggestEnabled is restored either way.
        suggestEnabled = false
        try {
            onInputComplete(autoCompleteTextView.text.toString(), true)
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
        }
        suggestEnabled = true
    }

    fun showDefaultSuggestion(context: Context) {
        // Passes straight to SuggestAdapter; the bar's status and text are left unchanged.
        suggestAdapter.showDefaultSuggestion(context)
    }

    fun loseFocus() {

    }

    fun setIcon(icon: Bitmap) {

    }
}
