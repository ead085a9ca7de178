/*
 * Shows the device's local image folders as a grid of cover thumbnails and opens a folder's screen
 * when a cell is tapped. The folder list comes from LocalResourceManager.BucketListEvent messages,
 * which arrive only while the screen is registered with SharedHolder, between onResume and
 * onPause. Each event replaces mMediaFloder, which the grid adapter and the click listener both
 * read. refreshViewState then shows exactly one of three views: the loading bar, the grid or the
 * empty layout.
 */
package com.torvizo.wkcast.pushlocalresource

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.squareup.otto.Subscribe
import com.torvizo.wkcast.R
import com.torvizo.wkcast.activity.BaseActionBarActivity
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.pushlocalresource.entity.ResourceIntentGroup
import com.torvizo.wkcast.widget.EmptyRelativeLayout

@Route(path = "/page/localimage")
class PushLocalImageMainActivity : BaseActionBarActivity() {
    /**
     * Only refreshViewState reads these codes, and any other value leaves the visibilities
     * unchanged.
     */
    private val VIEW_STATE_LOADING = 0
    private val VIEW_STATE_FINISH = 1 // 加载完成
    private val VIEW_STATE_NODATE = 2 // 没有任何数据

    private lateinit var mEpmtyLayout: EmptyRelativeLayout
    private lateinit var mGridView: GridView
    private lateinit var mLoadingProgress: LinearLayout

    private lateinit var mAdapter: ForScreenGridAdapter
    private lateinit var mInflater: LayoutInflater
    private lateinit var mImmersionBar: ImmersionBar

    /**
     * The whole list is replaced, never edited in place. It starts empty, so the grid reports zero
     * cells until the first event.
     */
    private var mMediaFloder: List<ResourceIntentGroup> = ArrayList()

    override fun getStatePageName(): String {
        return getString(R.string.local_pic_title)
    }

    private val gridItemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            // Skips the click when isOncreate is false or when the position is past the end of the
            // current list.
            if (!isOncreate || mMediaFloder.size <= position) {
                return
            }
            val group = mMediaFloder[position]
            // The folder screen gets the group's name as its only argument.
            PushLocalImageFolderActivity.launcher.launch(this@PushLocalImageMainActivity, group.name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.local_pic_title)
        setContentView(R.layout.activity_local_image_main)

        mImmersionBar = ImmersionBar.with(this)
        mImmersionBar.statusBarColor(R.color.colorPrimary)
        mImmersionBar.statusBarAlpha(0.0f)
        mImmersionBar.statusBarDarkFont(true, 0.2f)
        mImmersionBar.init()

        mEpmtyLayout = findViewById<EmptyRelativeLayout>(R.id.push_media_empty)
        mGridView = findViewById<GridView>(R.id.forscreen_gridview)
        mLoadingProgress = findViewById(R.id.forscreen_loading_progress)

        mAdapter = ForScreenGridAdapter()
        mGridView.adapter = mAdapter
        mGridView.onItemClickListener = gridItemClickListener
        // Creating the inflater after the adapter is attached is harmless here, because getCount
        // is zero until an event fills the list, so getView cannot run yet.
        mInflater = LayoutInflater.from(this)
        // The loading bar stays up until an event arrives.
        refreshViewState(VIEW_STATE_LOADING)
        mEpmtyLayout.setHintText(R.string.push_image_empty_hint)
    }

    /**
     * Delivered through SharedHolder only while resumed, and ignored when isOncreate is false. A
     * null folder list keeps the current list; when that is empty, the empty layout shows.
     */
    @Subscribe
    fun requestMediaStoreImageData(mediaStoreImageEvent: LocalResourceManager.BucketListEvent) {
        if (!isOncreate)
            return
        val b = mediaStoreImageEvent.buckets
        if (b != null) {
            mMediaFloder = b
            mAdapter.notifyDataSetChanged()
            refreshViewState(VIEW_STATE_FINISH)
        }
        // For example, an event with an empty bucket list and refresh false first switches to the
        // grid, then the empty layout replaces it. The same list with refresh true leaves the
        // empty grid showing.
        if (!mediaStoreImageEvent.refresh && mMediaFloder.isEmpty()) {
            refreshViewState(VIEW_STATE_NODATE)
        }
    }

    private fun refreshViewState(state: Int) {
        if (state == VIEW_STATE_LOADING) {
            mLoadingProgress.visibility = View.VISIBLE
            mGridView.visibility = View.GONE
            mEpmtyLayout.visibility = View.GONE
        } else if (state == VIEW_STATE_FINISH) {
            mLoadingProgress.visibility = View.GONE
            mGridView.visibility = View.VISIBLE
            mEpmtyLayout.visibility = View.GONE
        } else if (state == VIEW_STATE_NODATE) {
            mLoadingProgress.visibility = View.GONE
            mGridView.visibility = View.GONE
            mEpmtyLayout.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        // Unregistering before super.onPause pairs with the registration in onResume, so no events
        // reach this screen while it is paused.
        SharedHolder.getInstance().unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Registration comes before the refresh request, so a bucket event posted in response can
        // reach this subscriber.
        SharedHolder.getInstance().register(this)
        LocalResourceManager.getInstance().refreshImages(this, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the status bar setup made in onCreate.
        mImmersionBar.destroy()
    }

    private inner class ForScreenGridAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return mMediaFloder.size
        }

        override fun getItem(position: Int): Any? {
            return mMediaFloder[position]
        }

        override fun getItemId(position: Int): Long {
            // The position doubles as the id, so ids are not stable across list replacements.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            var holder: ViewHolder? = null
            // Only a new cell is inflated. A recycled cell keeps the holder built for it earlier
            // in its tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.forscreen_grid_item, parent, false)
                holder = ViewHolder()
                holder.folderName = view.findViewById(R.id.forscreen_grid_item_foldername)
                holder.fileCount = view.findViewById(R.id.forscreen_grid_item_filecount)
                holder.bigImage = view.findViewById(R.id.forscreen_grid_item_image0)
                view.tag = holder
            }

            val group = mMediaFloder[position]
            // The holder is read from the tag for both new and recycled cells, so every cell must
            // carry one.
            holder = view!!.tag as ViewHolder
            holder.folderName!!.text = group.name
            // The item count goes into the bracket string resource. For a folder with 12 items,
            // the argument is "12".
            holder.fileCount!!.text = getString(R.string.bracket, group.items.size.toString())
            // Clearing the image stops a recycled cell from showing the previous folder's cover,
            // including when this folder gets no cover at all.
            holder.bigImage!!.setImageDrawable(null)
            if (group.items.size > 0) {
                val resourceIntent = group.items[0]
                val mime = resourceIntent.mimeType
                if (mime.contains("image")) {
                    Glide.with(this@PushLocalImageMainActivity).load("file://" + resourceIntent.thumbnailPath).into(holder.bigImage)
                } else if (mime.contains("video")) {
                    val thumb = LocalResourceManager.getVideoThumbnail(this@PushLocalImageMainActivity, resourceIntent.path)
                    if (thumb != null) {
                        Glide.with(this@PushLocalImageMainActivity).load(thumb).into(holder.bigImage)
                    }
                }
            }
            return view
        }

        /**
         * Caches the three child views of a grid cell so recycled cells skip findViewById.
         */
        private inner class ViewHolder {
            internal var folderName: TextView? = null
            internal var fileCount: TextView? = null
            internal var bigImage: ImageView? = null
        }
    }
}
