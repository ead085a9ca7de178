/*
 * The folder name, taken from the intent extra that launch sets, picks one bucket out of the lists
 * LocalResourceManager posts on the SharedHolder bus. While resumed, the page is registered on the
 * bus and asks for a refresh. onBucketList swaps in the matching group, and the adapter reads that
 * group directly, so mFolder is the grid's only data. A tap passes the folder name and the tapped
 * index on to PushLocalImageActivity.
 */
package com.torvizo.wkcast.pushlocalresource

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.squareup.otto.Subscribe
import com.torvizo.wkcast.R
import com.torvizo.wkcast.activity.BaseActionBarActivity
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.pushlocalresource.entity.ResourceIntentGroup
import com.torvizo.wkcast.util.DimensionUtils

/**
 * The images of one folder, opened from the photo folders screen. Tapping one opens the photo page,
 * which casts it.
 */
class PushLocalImageFolderActivity : BaseActionBarActivity(), AdapterView.OnItemClickListener {
    companion object launcher {
        fun launch(context: Context, folderName: String) {
            context.startActivity(Intent(context, PushLocalImageFolderActivity::class.java).putExtra(PushLocalImageActivity.INTENT_KEY_FOLDER_NAME, folderName))
        }
    }

    private var mFolderName = ""
    /**
     * This group stays empty until a matching bucket arrives, so the grid starts with no cells.
     */
    private var mFolder = ResourceIntentGroup("")
    private val mAdapter = ImageGridAdapter()

    override fun getStatePageName(): String {
        return getString(R.string.local_pic_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFolderName = intent.getStringExtra(PushLocalImageActivity.INTENT_KEY_FOLDER_NAME) ?: ""
        title = mFolderName
        val grid = GridView(this)
        grid.numColumns = 3
        grid.adapter = mAdapter
        grid.onItemClickListener = this
        setContentView(grid)
    }

    override fun onResume() {
        super.onResume()
        // Registering before asking for a refresh lets a list posted in reply reach onBucketList;
        // onPause unregisters, so no updates land while the page is hidden.
        SharedHolder.getInstance().register(this)
        LocalResourceManager.getInstance().refreshImages(this, true)
    }

    override fun onPause() {
        SharedHolder.getInstance().unregister(this)
        super.onPause()
    }

    @Subscribe
    fun onBucketList(event: LocalResourceManager.BucketListEvent) {
        // A null list, or no bucket with this name, keeps the grid as it is.
        val folder = event.buckets?.firstOrNull { it.name == mFolderName } ?: return
        mFolder = folder
        mAdapter.notifyDataSetChanged()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        PushLocalImageActivity.startThis(this, mFolderName, position, false)
    }

    private inner class ImageGridAdapter : BaseAdapter() {
        override fun getCount() = mFolder.items.size

        override fun getItem(position: Int): Any = mFolder.items[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled cell is reused; a new one fills its column and is 110 dp tall.
            val view = convertView as ImageView? ?: ImageView(this@PushLocalImageFolderActivity).apply {
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dp2px(this@PushLocalImageFolderActivity, 110f))
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            Glide.with(this@PushLocalImageFolderActivity).load("file://" + mFolder.items[position].thumbnailPath).into(view)
            return view
        }
    }
}
