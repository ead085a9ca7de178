/*
 * Shows the phone's local music as a list grouped by key, lets the user search it by title or
 * artist, and casts a tapped search result to a device. onCreate wires the views and starts
 * MusicLoader, whose onLoaded or onLoadEmpty callback fills both adapters or shows the empty
 * state. Typing is debounced through GlobalSearchHandler before searchLocalMusic starts a
 * SearchFileTask, whose result feeds SearchResultAdapter. The side key list jumps the pinned list
 * to a section and shows a tip that the same handler hides later. setUiStatus decides which layer
 * is visible, and onBackPressed reads the stored status to leave search mode.
 */
package com.torvizo.wkcast.pushlocalresource

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.torvizo.wkcast.WeakHandler
import com.torvizo.wkcast.R
import com.torvizo.wkcast.WkAsyncTask
import com.torvizo.wkcast.activity.BaseActionBarActivity
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.media.AudioMedia
import com.torvizo.wkcast.device.media.Media
import com.torvizo.wkcast.http.server.LocalHttpServer
import com.torvizo.wkcast.pushlocalresource.entity.Mp3Info
import com.torvizo.wkcast.widget.EmptyRelativeLayout
import com.torvizo.wkcast.widget.WkArrayAdapter
import com.torvizo.wkcast.widget.pinnedheaderlistview.PinnedHeaderListView

/**
 * The activity is itself the listener for the search field, the delete icon, the result rows, the
 * key list's clicks and touches, and the root layout, so every callback below acts on the shared
 * fields of this one instance.
 */
@Route(path = "/page/localmusic")
class PushLocalMusicActivity : BaseActionBarActivity(), TextWatcher, View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, MusicLoader.Callback {
    override fun getStatePageName(): String {
        return getString(R.string.local_muisc_title)
    }

    /**
     * Adapter position in the key list that was last under the finger while dragging; -1 means no
     * pending jump, and ACTION_UP consumes and resets it.
     */
    private var index = -1
    private lateinit var mImmersionBar: ImmersionBar

    /**
     * Status codes for setUiStatus; the chosen one is kept in mCurrentPageStatus so that
     * onBackPressed can tell search states (0 and 2) from the list states.
     */
    private val UI_STATUS_DEAFAULT = 1
    private val UI_STATUS_EMPTY = 2
    private val UI_STATUS_LIST_EMPTY = 3
    private val UI_STATUS_LOADING = 4
    private val UI_STATUS_SEARCH_RESULT = 0

    private lateinit var mRootView: View

    private var mCurrentPageStatus = 0
    /**
     * A search runs DEALY_TIME ms after the last edit, and a key tip is hidden INPUT_HINT_INTERVAL
     * ms after the last jump; both go through mHandler by message code.
     */
    private val MSG_SEARCH_HINT = 4
    private val DEALY_TIME = 500L
    private val MSG_DISMISS_TIPS = 5
    private val INPUT_HINT_INTERVAL = 2000L

    private lateinit var mSectionedAdapter: PushLocalMusicAdapter

    private lateinit var mMusicSearchEditText: EditText
    private lateinit var mImageDelete: ImageView
    private lateinit var mMusicSearchResult: ListView
    private lateinit var mSearchResultAdapter: SearchResultAdapter
    /**
     * Non-null only while a search is running: it is set in onPreExecute and cleared in
     * onPostExecute, and searchLocalMusic refuses to start a second search while it is set.
     */
    private var mSearchFileTask: SearchFileTask? = null
    private lateinit var mMusicList: PinnedHeaderListView
    /**
     * Maps each key to its tracks, while mKeyList holds the key order; jumpToItem relies on both
     * matching the row layout of the sectioned adapter.
     */
    private var mMp3Infos: Map<String, ArrayList<Mp3Info>> = HashMap()
    private lateinit var mEmptyLayout: EmptyRelativeLayout
    private var mSearchText = ""
    private lateinit var mDefaultLayout: View
    private lateinit var mLoadingLayout: View
    private lateinit var mKeyListView: ListView
    private lateinit var mKeyAdapter: WkArrayAdapter<String>
    private var mKeyList: List<String> = ArrayList()
    private lateinit var mPinYinTips: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.local_muisc_title)
        setContentView(R.layout.activity_local_music)
        mImmersionBar = ImmersionBar.with(this)
        mImmersionBar.statusBarColor(R.color.colorPrimary)
        mImmersionBar.statusBarAlpha(0f)
        mImmersionBar.statusBarDarkFont(true, 0.2f)
        mImmersionBar.init()
        // Must be created before the text listener is attached below, because afterTextChanged
        // uses mHandler as soon as the text changes.
        mHandler = GlobalSearchHandler(this)
        mDefaultLayout = findViewById(R.id.default_layout)
        mLoadingLayout = findViewById(R.id.global_search_loading)
        mRootView = findViewById(R.id.root)

        mMusicSearchEditText = findViewById(R.id.music_search_edit)
        mMusicSearchEditText.addTextChangedListener(this)
        mMusicSearchEditText.setOnEditorActionListener(this)
        mMusicSearchEditText.setOnClickListener(this)
        // The cursor stays hidden until the field is tapped (onClick) or the keyboard is detected
        // (onGlobalLayout).
        mMusicSearchEditText.isCursorVisible = false

        mImageDelete = findViewById(R.id.global_search_delete)
        mImageDelete.setOnClickListener(this)
        mMusicSearchResult = findViewById(R.id.music_search_result)
        mSearchResultAdapter = SearchResultAdapter(this)
        mMusicSearchResult.adapter = mSearchResultAdapter

        mEmptyLayout = findViewById(R.id.global_search_timeout)


        mMusicList = findViewById(R.id.pinnedListView)
        mSectionedAdapter = PushLocalMusicAdapter(this)
        mMusicList.adapter = mSectionedAdapter

        mKeyListView = findViewById(R.id.key_list)
        mKeyAdapter = WkArrayAdapter(this, R.layout.key_list_item, R.id.key)
        mKeyListView.adapter = mKeyAdapter
        mKeyListView.setOnItemClickListener(this)
        // Both listeners lead to jumpToItem: a tap goes through onItemClick, and a drag goes
        // through onTouch, which returns false so that the list still scrolls and sees clicks.
        mKeyListView.setOnTouchListener(this)

        mPinYinTips = findViewById(R.id.yinpin_tips)

        // The loading layer stays visible until MusicLoader calls onLoaded or onLoadEmpty, which
        // replace it.
        MusicLoader().load(this, this)
        setUiStatus(UI_STATUS_LOADING)
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume and removed on every pause, so the keyboard check in
        // onGlobalLayout runs only while the screen is in front.
        mRootView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Below API 16 only the older removeGlobalOnLayoutListener name exists.
        if (Build.VERSION.SDK_INT < 16) {
            mRootView.viewTreeObserver.removeGlobalOnLayoutListener(this)
        } else {
            mRootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    private lateinit var mHandler: GlobalSearchHandler

    /**
     * Holds the activity through WeakHandler's reference; when the reference yields null, the
     * delayed message is dropped instead of touching a dead screen.
     */
    private class GlobalSearchHandler(outerClassInstance: PushLocalMusicActivity) :
            WeakHandler<PushLocalMusicActivity>(outerClassInstance) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val target = reference.get() ?: return
            when (msg.what) {
                target.MSG_SEARCH_HINT -> {
                    target.searchLocalMusic()
                }
                target.MSG_DISMISS_TIPS -> {
                    target.dismissPYTips()
                }
            }

        }
    }

    /**
     * Exactly one of the loading, default, search-result and empty layers is left visible; a
     * status not listed here only updates mCurrentPageStatus. The search-empty hint puts
     * mSearchText into its message.
     */
    private fun setUiStatus(status: Int) {
        mCurrentPageStatus = status
        if (status == UI_STATUS_DEAFAULT) {
            mLoadingLayout.visibility = View.GONE
            mDefaultLayout.visibility = View.VISIBLE
            mMusicSearchResult.visibility = View.GONE
            mEmptyLayout.visibility = View.GONE
        } else if (status == UI_STATUS_SEARCH_RESULT) {
            mLoadingLayout.visibility = View.GONE
            mDefaultLayout.visibility = View.GONE
            mMusicSearchResult.visibility = View.VISIBLE
            mEmptyLayout.visibility = View.GONE
        } else if (status == UI_STATUS_EMPTY) {
            mLoadingLayout.visibility = View.GONE
            mDefaultLayout.visibility = View.GONE
            mMusicSearchResult.visibility = View.GONE
            mEmptyLayout.visibility = View.VISIBLE
            mEmptyLayout.setHintImage(R.drawable.ic_music)
            mEmptyLayout.setHintText(getString(R.string.search_local_music_empty, mSearchText))
        } else if (status == UI_STATUS_LIST_EMPTY) {
            mLoadingLayout.visibility = View.GONE
            mDefaultLayout.visibility = View.GONE
            mMusicSearchResult.visibility = View.GONE
            mEmptyLayout.visibility = View.VISIBLE
            mEmptyLayout.setHintImage(R.drawable.ic_music)
            mEmptyLayout.setHintText(getString(R.string.local_music_empty))
        } else if (status == UI_STATUS_LOADING) {
            mLoadingLayout.visibility = View.VISIBLE
            mDefaultLayout.visibility = View.GONE
            mMusicSearchResult.visibility = View.GONE
            mEmptyLayout.visibility = View.GONE
        }
    }

    /**
     * The data is kept only when both the map and the key order arrive; if either is null, the
     * screen shows the list-empty state instead.
     */
    override fun onLoaded(mp3Infos: HashMap<String, ArrayList<Mp3Info>>?, keyList: List<String>?) {
        if (mp3Infos != null && keyList != null) {
            mMp3Infos = mp3Infos
            mKeyList = keyList
            setUiStatus(UI_STATUS_DEAFAULT)
            mKeyAdapter.data = keyList
            mSectionedAdapter.setData(mp3Infos, keyList)
        } else {
            setUiStatus(UI_STATUS_LIST_EMPTY)
        }
    }

    override fun onLoadStart() {
    }

    override fun onLoadEmpty() {
        setUiStatus(UI_STATUS_LIST_EMPTY)
    }


    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Uses the raw, untrimmed text, so "  " shows the delete icon even though afterTextChanged
     * schedules no search for it.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        if (charSequence.isNotEmpty()) {
            mImageDelete.visibility = View.VISIBLE
        } else {
            mImageDelete.visibility = View.GONE
        }
    }

    /**
     * Debounce: each edit removes the pending search and posts a new one, so the search runs once
     * typing pauses for 500 ms. A blank keyword only cancels the pending search and leaves the
     * current screen as it is.
     */
    override fun afterTextChanged(s: Editable) {
        val keyword = mMusicSearchEditText.text.toString().trim()
        mHandler.removeMessages(MSG_SEARCH_HINT)
        if (!TextUtils.isEmpty(keyword)) {
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_HINT, DEALY_TIME)
        }
    }

    /**
     * Returns false, so the action is not consumed and the editor's default handling still runs
     * after the search starts.
     */
    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            searchLocalMusic()
        }
        return false
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
        jumpToItem(i)
    }

    /**
     * The offset is the sum, over all earlier keys, of their track count plus one row for the
     * section header. For example, keys A (3 tracks), B (2) and C at position 2 give 2+1 + 3+1 =
     * 7, so row 7 is selected. A position past the key list does nothing.
     */
    private fun jumpToItem(position: Int) {
        if (mKeyList.size > position) {
            var offset = 0
            val key = mKeyList[position]
            for (i in position - 1 downTo 0) {
                val k = mKeyList[i]
                if (mMp3Infos.containsKey(k)) {
                    val v = mMp3Infos[k]
                    if (v != null) {
                        offset += v.size + 1
                    }
                }
            }
            mMusicList.setSelection(offset)
            showPYTips(key)
        }
    }

    /**
     * An empty key is ignored; otherwise the hide timer restarts, so the tip stays up 2 s after
     * the last jump.
     */
    private fun showPYTips(key: String) {
        if (!TextUtils.isEmpty(key)) {
            mPinYinTips.visibility = View.VISIBLE
            mPinYinTips.text = key
            mHandler.removeMessages(MSG_DISMISS_TIPS)
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_TIPS, INPUT_HINT_INTERVAL)
        }
    }

    private fun dismissPYTips() {
        mPinYinTips.visibility = (View.GONE)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val listView: ListView = view as ListView
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                // Repeats the jump for the last key reached while dragging, then clears it so that
                // a later tap does not reuse it.
                if (index != -1) {
                    jumpToItem(index)
                    index = -1
                }
            }

            // While dragging over the key list, jump to the key under the finger
            MotionEvent.ACTION_MOVE -> {
                // The raw screen coordinates are shifted by the list's screen origin because
                // getHitRect reports child bounds in the list's own coordinates. Adding
                // firstVisiblePosition turns the visible child index into an adapter position.
                val frame = Rect()
                val count = listView.childCount
                val listViewCoords = IntArray(2)
                listView.getLocationOnScreen(listViewCoords)
                val x = event.rawX.toInt() - listViewCoords[0]
                val y = event.rawY.toInt() - listViewCoords[1]

                for (i in 0 until count) {
                    val child = listView.getChildAt(i)
                    child.getHitRect(frame)
                    if (frame.contains(x, y)) {
                        index = i + listView.firstVisiblePosition
                        showPYTips(mKeyList[index])
                        jumpToItem(index)
                        return false
                    }
                }
            }
        }
        return false
    }

    // The cursor is shown only while the soft keyboard covers part of the window
    override fun onGlobalLayout() {
        // Example: a decor height of 2000 px and a visible frame of 1200 px gives 0.6, so the
        // cursor is shown; a visible frame of 1900 px gives 0.95, so it is hidden.
        val r = Rect()
        window.decorView.apply {
            getWindowVisibleDisplayFrame(r)
            val screenHeight = height
            val visibleHeight = r.bottom - r.top
            val diff = visibleHeight / screenHeight.toDouble()
            mMusicSearchEditText.isCursorVisible = diff < 0.8
        }
    }

    /**
     * Reached from the debounced handler message and from the keyboard's search action. The text
     * is used untrimmed, and mSearchText is stored before the checks because the search-empty hint
     * reads it later.
     */
    private fun searchLocalMusic() {
        if (mMusicSearchEditText.text == null) {
            Toast.makeText(this, R.string.input_search_file_hint, Toast.LENGTH_SHORT).show()
            return
        }
        mSearchText = mMusicSearchEditText.text.toString()
        if (mSearchFileTask == null) {
            if (TextUtils.isEmpty(mSearchText)) {
                Toast.makeText(this, R.string.input_search_file_hint, Toast.LENGTH_SHORT).show()
                return
            }
            SearchFileTask().executeOnPool(mSearchText)
        } else {
            Toast.makeText(this, R.string.input_search_file_hint2, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clearing the text also triggers afterTextChanged, which cancels any pending search; the
     * default list is then shown whether or not any music was loaded.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.global_search_delete -> {
                mMusicSearchEditText.setText("")
                setUiStatus(UI_STATUS_DEAFAULT)
            }
            R.id.layout -> {
                // The tag is the Mp3Info that SearchResultAdapter.getView put on the row's layout
                // view. The file path is turned into a LocalHttpServer URL so that the device can
                // fetch it, and a null title or artist becomes "".
                val info: Mp3Info? = v.getTag() as Mp3Info
                val url = LocalHttpServer.instance.getLocalMusicUrl(info!!.path)
                CastManager.DeviceManager.getInstance().cast(AudioMedia(url, info.title
                    ?: ""
                    , LocalHttpServer.instance.getMusicAlbumUrl(this@PushLocalMusicActivity, info.albumArtUri)
                    , info.artist ?: "")
                    , this@PushLocalMusicActivity, object : CastListener {
                    override fun onCastStart() {
                    }

                    override fun onCastFailure(v: Media, errorCode: Int) {
                        // Casting reports back asynchronously, so each callback checks that the
                        // activity is still alive before it shows a toast.
                        if (!isActivityAlive()) {
                            return
                        }
                        Toast.makeText(this@PushLocalMusicActivity, getString(R.string.cast_failure, errorCode.toString()), Toast.LENGTH_SHORT)
                            .show()
                    }

                    override fun onCastSuccess() {
                        if (!isActivityAlive()) {
                            return
                        }
                        Toast.makeText(this@PushLocalMusicActivity, getString(R.string.cast_success), Toast.LENGTH_SHORT)
                            .show()
                    }
                }, "cast_music")
            }
            R.id.music_search_edit -> {
                // Shows the cursor at once on a tap, without waiting for onGlobalLayout to detect
                // the keyboard.
                mMusicSearchEditText.isCursorVisible = true
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class SearchFileTask : WkAsyncTask<String, Void, ArrayList<Mp3Info>>() {

        override fun onPreExecute() {
            mSearchFileTask = this
        }

        /**
         * Case-insensitive substring match on title or artist, with each track added at most once.
         * For example, "Ab" matches the title "Cab" or the artist "ABBA". Results follow the map's
         * iteration order, not the key order.
         */
        override fun doInBackground(vararg key: String): ArrayList<Mp3Info> {
            val list = ArrayList<Mp3Info>()
            if (key.isNotEmpty()) {
                val k = key[0].lowercase()
                mMp3Infos.entries.forEach {
                    val v = it.value
                    if (v.isNotEmpty()) {
                        for (i in v.indices) {
                            val info = v[i]
                            val isTitle = !TextUtils.isEmpty(info.title) && info.title!!.lowercase().contains(k)
                            val isArtist = !TextUtils.isEmpty(info.artist) && info.artist!!.lowercase().contains(k)
                            if (isTitle || isArtist) {
                                list.add(info)
                            }
                        }
                    }
                }
            }
            return list
        }

        /**
         * Clears the running flag first so that a new search may start, then shows either the
         * empty hint or the result list.
         */
        override fun onPostExecute(files: ArrayList<Mp3Info>) {
            mSearchFileTask = null
            val status = if (files.isEmpty()) UI_STATUS_EMPTY else UI_STATUS_SEARCH_RESULT
            setUiStatus(status)
            mSearchResultAdapter.refreshData(files)
        }
    }

    /**
     * Each row's layout view is tagged with its Mp3Info and wired to the activity's onClick, which
     * is how a tap on a result starts casting.
     */
    private inner class SearchResultAdapter(context: Context) : BaseAdapter() {

        private var mResultList: ArrayList<Mp3Info> = ArrayList()
        private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * clear() empties the list passed in the previous call before that reference is replaced
         * by the new list.
         */
        internal fun refreshData(result: ArrayList<Mp3Info>) {
            mResultList.clear()
            mResultList = result
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return mResultList.size
        }

        /**
         * Returns null for a position past the results instead of throwing.
         */
        override fun getItem(position: Int): Any? {
            return if (mResultList.size > position) {
                mResultList.get(position)
            } else null
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView

            // Rows are recycled: a view is inflated and given a holder only when no convertView
            // arrives, and the holder is later read back from the tag.
            if (view === null) {
                view = mLayoutInflater.inflate(R.layout.list_item, parent, false)
                view.tag = MusicItemViewHolder(view)
            }

            val holder = view!!.tag as MusicItemViewHolder

            if (mResultList.size > position) {
                val item = mResultList[position]
                // INVISIBLE rather than GONE keeps the row height the same when the artist or
                // title is empty.
                if (TextUtils.isEmpty(item.artist)) {
                    holder.singer.visibility = View.INVISIBLE
                } else {
                    holder.singer.visibility = View.VISIBLE
                    holder.singer.text = item.artist
                }

                Glide.with(this@PushLocalMusicActivity).load(item.albumArtUri).placeholder(R.drawable.default_music).into(holder.pic)
                if (TextUtils.isEmpty(item.title)) {
                    holder.name.visibility = View.INVISIBLE
                } else {
                    holder.name.visibility = View.VISIBLE
                    holder.name.text = item.title
                }
                holder.layout.tag = item
                holder.layout.setOnClickListener(this@PushLocalMusicActivity)
                holder.line.visibility = View.VISIBLE
            }
            return view
        }

        /**
         * Caches the row's child views once per inflated row so that getView does not look them up
         * again.
         */
        private inner class MusicItemViewHolder internal constructor(view: View) {
            var name: TextView
            var singer: TextView
            var pic: ImageView
            var pushMusic: ImageView
            var line: View
            var layout: View

            init {
                name = view.findViewById(R.id.item_name)
                singer = view.findViewById(R.id.item_singer)
                pic = view.findViewById(R.id.item_pic)
                pushMusic = view.findViewById(R.id.item_push_music)
                line = view.findViewById(R.id.line)
                layout = view.findViewById(R.id.layout)
            }
        }
    }

    /**
     * In a search state, back clears the query and returns to the list, or to the list-empty state
     * when nothing was loaded, instead of closing the screen.
     */
    override fun onBackPressed() {
        if (mCurrentPageStatus == UI_STATUS_SEARCH_RESULT || mCurrentPageStatus == UI_STATUS_EMPTY) {
            mMusicSearchEditText.setText("")
            if (!mMp3Infos.isEmpty()) {
                setUiStatus(UI_STATUS_DEAFAULT)
            } else {
                setUiStatus(UI_STATUS_LIST_EMPTY)
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the ImmersionBar init() call in onCreate.
        mImmersionBar.destroy()
    }
}
