/*
 * Lets the user edit an existing bookmark's title and URL and then writes the changes to the
 * bookmark table. A caller opens it through startThis, passing the current title, URL and the MD5
 * of that URL as extras. onCreate fills the two fields from those extras. The focus listener shows
 * each field's clear icon only while that field is focused and non-empty. On save, the stored
 * record is found by the original MD5, its title, URL and MD5 are replaced, and result code 100 is
 * returned to the caller.
 */
package com.torvizo.wkcast.browser.bookmark

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.torvizo.wkcast.R
import com.torvizo.wkcast.activity.BaseActivity
import com.torvizo.wkcast.dbmodel.WkSugarRecord
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.util.Miscellaneous

class EditBookmarkActivity : BaseActivity(), View.OnClickListener, View.OnFocusChangeListener {

    private lateinit var mBookmarkNameDel: ImageView
    private lateinit var mBookmarkUrlDel: ImageView

    private lateinit var mBookmarkName: EditText
    private lateinit var mBookmarkUrl: EditText

    /**
     * MD5 of the URL the bookmark had when the screen opened. It is the lookup key for the stored
     * record and is never updated, even when the URL is edited.
     */
    private lateinit var mBookmarkUrlMd5: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eidt_bookmark)
        val bookmarkName: String = intent.getStringExtra(BOOKMARK_NAME)
        val bookmarkUrl: String = intent.getStringExtra(BOOKMARK_URL)
        // All three extras are required. If any of them is empty, finish() is requested.
        mBookmarkUrlMd5 = intent.getStringExtra(BOOKMARK_URLMD5)
        if (TextUtils.isEmpty(bookmarkName) || TextUtils.isEmpty(bookmarkUrl) || TextUtils.isEmpty(mBookmarkUrlMd5)) {
            finish()
        }
        findViewById<TextView>(R.id.save).setOnClickListener(this)
        findViewById<ImageView>(R.id.actionbar_back).setOnClickListener(this)

        mBookmarkName = findViewById<EditText>(R.id.bookmark_name)
        mBookmarkUrl = findViewById<EditText>(R.id.bookmark_url)
        mBookmarkUrl.onFocusChangeListener = this
        mBookmarkName.onFocusChangeListener = this
        mBookmarkName.setText(bookmarkName)
        mBookmarkUrl.setText(bookmarkUrl)
        mBookmarkNameDel = findViewById<ImageView>(R.id.del_bookmark_name)
        mBookmarkUrlDel = findViewById<ImageView>(R.id.del_bookmark_url)
        mBookmarkNameDel.setOnClickListener(this)
        mBookmarkUrlDel.setOnClickListener(this)
        // Puts the caret after the prefilled title. For example, "News" gives a selection at index
        // 4.
        if (mBookmarkName.text != null && !TextUtils.isEmpty(mBookmarkName.text.toString())) {
            mBookmarkName.setSelection(mBookmarkName.text.toString().length)
        }

    }

    override fun onStart() {
        super.onStart()
        // The same page label is passed to onPageStart and onPageEnd so that the two calls pair up
        // as one visit.
        Analytics.onPageStart(this, "书签的编辑页")
    }

    override fun onStop() {
        super.onStop()
        Analytics.onPageEnd(this, "书签的编辑页")
    }

    /**
     * The clear icons change only here and in onClick, not while the user types. An icon is
     * visible only if its field had text at the moment it gained focus. Losing focus always hides
     * it.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (v == null) return
        when (v.id) {
            R.id.bookmark_name -> {
                if (hasFocus) {
                    val inputText = v as EditText
                    if (inputText.text != null && !TextUtils.isEmpty(inputText.text.toString())) {
                        mBookmarkNameDel.visibility = View.VISIBLE
                        // The caret move is posted with a 20 ms delay rather than run inline, so
                        // it happens after this callback has returned.
                        inputText.postDelayed(Runnable { inputText.setSelection(inputText.text.toString().length) }, 20)
                    } else {
                        mBookmarkNameDel.visibility = View.GONE
                    }
                } else {
                    mBookmarkNameDel.visibility = View.GONE
                }
            }

            R.id.bookmark_url -> {
                if (hasFocus) {
                    val inputText = v as EditText
                    if (inputText.text != null && !TextUtils.isEmpty(inputText.text.toString())) {
                        mBookmarkUrlDel.visibility = View.VISIBLE
                        inputText.postDelayed(Runnable { inputText.setSelection(inputText.text.toString().length) }, 20)
                    } else {
                        mBookmarkUrlDel.visibility = View.GONE
                    }
                } else {
                    mBookmarkUrlDel.visibility = View.GONE
                }
            }

            else -> {
            }
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.actionbar_back -> finish()
            R.id.del_bookmark_name -> {
                // Clearing the field also hides the icon that was clicked, because an empty field
                // never shows its clear icon.
                mBookmarkName.setText("")
                v.visibility = View.GONE
            }
            R.id.del_bookmark_url -> {
                mBookmarkUrl.setText("")
                v.visibility = View.GONE
            }
            R.id.save -> {
                // The name is checked before the URL, so when both are blank only the name toast
                // is shown.
                if (mBookmarkName.text == null || TextUtils.isEmpty(mBookmarkName.text.toString())) {
                    Toast.makeText(this, getString(R.string.empyt_bookmark_name), Toast.LENGTH_SHORT).show()
                    return
                }
                if (mBookmarkUrl.text == null || TextUtils.isEmpty(mBookmarkUrl.text.toString())) {
                    Toast.makeText(this, getString(R.string.empty_bookmark_url), Toast.LENGTH_SHORT).show()
                    return
                }
                val cacheName = mBookmarkName.text.toString()
                val cacheUrl = mBookmarkUrl.text.toString()
                // The search uses the MD5 captured at launch, so it still finds the record after
                // the URL text has changed.
                val editList = WkSugarRecord.find(BookmarkModel::class.java,
                        "URL_MD5 = ?", mBookmarkUrlMd5)
                // If no record matches, nothing is written, but the analytics event, result code
                // and finish still run.
                if (editList != null && !editList.isEmpty() && editList.size > 0) {
                    val oldBook: BookmarkModel = editList.get(0)
                    oldBook.title = cacheName
                    oldBook.url = cacheUrl
                    // The key is recomputed from the new URL so that later lookups by that URL's
                    // MD5 find this record.
                    val newUrlMd5: String = Miscellaneous.string2md5(cacheUrl)
                    oldBook.urlMd5 = newUrlMd5
                    oldBook.save()
                }
                Analytics.onEvent(this, "save_edited_bookmark")
                // Result code 100 tells the launching activity that a save was attempted. The
                // activity is opened with request code 0.
                setResult(100)
                finish()
            }
        }
    }

    companion object {
        const val BOOKMARK_NAME = "bookmark_name"
        const val BOOKMARK_URL = "bookmark_url"
        const val BOOKMARK_URLMD5 = "bookmark_url_md5"

        /**
         * Must be called from an Activity, because the screen is started for a result and reports
         * back to that Activity.
         */
        fun startThis(context: Activity, bookmarkName: String, bookmarkUrl: String, bookmarkUrlMd5: String) {
            val intent = Intent(context, EditBookmarkActivity::class.java)
            intent.putExtra(BOOKMARK_NAME, bookmarkName)
            intent.putExtra(BOOKMARK_URL, bookmarkUrl)
            intent.putExtra(BOOKMARK_URLMD5, bookmarkUrlMd5)
            context.startActivityForResult(intent, 0)
        }
    }
}
