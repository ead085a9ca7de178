/*
 * Shows the images of one local media folder in a pager and casts the selected image to the
 * current cast device. onResume registers on the event bus and asks LocalResourceManager to
 * refresh its images. The BucketListEvent handler then takes the bucket named mFolderName, builds
 * the pager, moves to the start position and casts that image. When a swipe finishes, refreshImage
 * casts the new page, but only if it differs from lastItemIndex. Autoplay posts a handler message
 * every five seconds that advances the pager and wraps to the first image, and mIsResume gates
 * event handling, casting and toasts.
 */
package com.torvizo.wkcast.pushlocalresource

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.support.v4.view.PagerAdapter
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.squareup.otto.Subscribe
import com.torvizo.wkcast.WeakHandler
import com.torvizo.wkcast.R
import com.torvizo.wkcast.activity.BaseActivity
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.media.ImageMedia
import com.torvizo.wkcast.device.media.Media
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.http.server.LocalHttpServer
import com.torvizo.wkcast.pushlocalresource.entity.ResourceIntentGroup
import com.torvizo.wkcast.widget.OrientationViewPager

class PushLocalImageActivity : BaseActivity(), View.OnClickListener {

    /**
     * Milliseconds between autoplay steps, used for every scheduling of MSG_SHOW_NEXT_PIC.
     */
    private val DELAY_TIME = 5000L
    /**
     * The nested handler matches message codes against this value through its weak activity
     * reference.
     */
    val MSG_SHOW_NEXT_PIC = 1

    private var mFolderName: String? = null
    /**
     * True only between onResume and onPause. Bucket events, casts, cast toasts and back presses
     * are ignored while it is false.
     */
    private var mIsResume = false
    private var mInitPosition: Int = 0
    /**
     * Placeholder until a bucket event brings a group whose name equals mFolderName. If no bucket
     * matches, the previous group is kept.
     */
    private var mMediaFolderModel: ResourceIntentGroup = ResourceIntentGroup("")
    /**
     * Index of the image last cast. refreshImage compares against it so that a finished scroll on
     * the same page does not cast again.
     */
    private var lastItemIndex = 0

    private lateinit var mTitle: TextView // 顶部title
    private lateinit var mRight: TextView // 顶部右侧显示当前图片次序和总张数
    private lateinit var mAutoPlayBtn: View
    private lateinit var mBtnPic: ImageView // 自动播放图片按钮
    private lateinit var mBtnTxt: TextView // 自动播放文字按钮
    /**
     * True while autoplay runs. It also selects the title text and the autoplay button's look.
     */
    private var mIsScrolling = false
    private var mImagePageAdapter: ImagePagerAdapter? = null
    private lateinit var mImageViewPager: OrientationViewPager
    private var mHandler: PushScreenMediaActivityHandler? = null // 自动播放handler
    private var mAutoPlay: Boolean = false // 进入页面后是否自动播放
    private var mCurrPushFileName: String? = null // 当前推送的图片名称

    companion object {

        const val INTENT_KEY_FOLDER_NAME = "INTENT_KEY_FOLDER_NAME" // 图片文件夹名
        const val INTENT_KEY_INIT_POSITION = "INTENT_KEY_INIT_POSITION" // 图片位置次序
        const val INTENT_KEY_AUTO_PLAY = "INTENT_KEY_AUTO_PLAY" // 是否自动播放

        /**
         * Builds the launch intent. onCreate closes the activity when the folder name or position
         * extra is missing.
         */
        fun startThis(context: Context, title: String, position: Int, autoPlay: Boolean) {
            val intent = Intent(context, PushLocalImageActivity::class.java)
            intent.putExtra(INTENT_KEY_FOLDER_NAME, title)
            intent.putExtra(INTENT_KEY_INIT_POSITION, position)
            intent.putExtra(INTENT_KEY_AUTO_PLAY, autoPlay)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_image)
        if (!intent.hasExtra(INTENT_KEY_FOLDER_NAME) || !intent.hasExtra(INTENT_KEY_INIT_POSITION)) {
            finish()
        }
        // The handler must exist before any autoplay step can be scheduled, including the one
        // triggered from the first bucket event.
        mHandler = PushScreenMediaActivityHandler(this)
        initView()
        // These extras are only consumed later, when a bucket event arrives after onResume, so
        // reading them after initView is enough.
        mFolderName = intent.getStringExtra(INTENT_KEY_FOLDER_NAME)
        mInitPosition = intent.getIntExtra(INTENT_KEY_INIT_POSITION, 0)
        mAutoPlay = intent.getBooleanExtra(INTENT_KEY_AUTO_PLAY, false)
    }

    private fun initView() {
        mTitle = findViewById(R.id.pushscreen_title)
        refreshTitle()
        mRight = findViewById(R.id.actionbar_right)
        val mBack = findViewById<ImageView>(R.id.pushscreen_title_back)
        mBack.setOnClickListener(this)

        mImageViewPager = findViewById(R.id.forscreen_single_viewpager)
        mBtnPic = findViewById(R.id.btn_pic)
        mBtnTxt = findViewById(R.id.btn_txt)
        mAutoPlayBtn = findViewById(R.id.btn)
        mAutoPlayBtn.setOnClickListener(this)

        refreshBtnState(false)
    }

    /**
     * set自动播放按钮状态，true表示自动播放中，false表示停止播放
     * @param autoplaying
     */
    private fun refreshBtnState(autoplaying: Boolean) {
        if (autoplaying) {
            mBtnPic.setImageResource(R.drawable.slide_end)
            mBtnTxt.text = getString(R.string.slideshow_end)
            mBtnTxt.setTextColor(resources.getColor(R.color.slideshow_end))
        } else {
            mBtnPic.setImageResource(R.drawable.slide_begin)
            mBtnTxt.text = getString(R.string.slideshow_begin)
            mBtnTxt.setTextColor(resources.getColor(R.color.app_update_blue))
        }
    }

    /**
     * 更新显示当前图片次序/总图片张数
     * @param currPosition
     */
    @SuppressLint("SetTextI18n")
    private fun refreshPicNum(currPosition: Int) {
        // Converts the zero-based position to a one-based count, for example position 2 in a
        // five-image folder shows "3/5".
        mRight.text = (currPosition + 1).toString() + "/" + mMediaFolderModel.items.size.toString()
    }

    /**
     * 设置title显示内容
     */
    private fun refreshTitle() {
        // The title shows slideshow text while autoplay runs and casting text otherwise. onClick
        // calls this after toggling mIsScrolling.
        val res: Int = if (mIsScrolling) {
            R.string.slideshow_ing
        } else {
            R.string.touping_ing
        }
        mTitle.text = resources.getString(res)
    }

    override fun onResume() {
        super.onResume()
        mIsResume = true
        SharedHolder.getInstance().register(this)
        // The refreshed bucket list comes back as a BucketListEvent to requestMediaStoreData,
        // which only accepts it while mIsResume is set.
        LocalResourceManager.getInstance().refreshImages(this, true)
        // onPause dropped the pending autoplay message, so resuming during autoplay reschedules it
        // through refreshImage.
        if (mIsScrolling) {
            refreshImage()
        }
    }

    override fun onPause() {
        SharedHolder.getInstance().unregister(this)
        mIsResume = false
        super.onPause()
        // Clears every pending message, so autoplay stops advancing while paused even though
        // mIsScrolling stays true.
        if (mHandler != null) mHandler!!.removeCallbacksAndMessages(null)
    }

    override fun onBackPressed() {
        // Back is ignored unless the activity is resumed. Otherwise the device is disconnected and
        // pooled views are released before leaving.
        if (!mIsResume) return
        val currentDevice = CastManager.DeviceManager.getInstance().currentDevice
        currentDevice?.disconnect()
        releaseAdapterResources()
        super.onBackPressed()
    }

    private fun releaseAdapterResources() {
        if (mImagePageAdapter != null) mImagePageAdapter!!.recycleResource()
    }

    /**
     * Leaving through the home button or a similar action also disconnects the device and clears
     * the view pool.
     */
    override fun onUserLeaveHint() {
        releaseAdapterResources()
        val currentDevice = CastManager.DeviceManager.getInstance().currentDevice
        currentDevice?.disconnect()
        super.onUserLeaveHint()
    }

    @Subscribe
    fun requestMediaStoreData(mediaStoreImageEvent: LocalResourceManager.BucketListEvent) {
        // Every accepted event rebuilds the adapter and casts the start image again, so repeated
        // refreshes recast it.
        if (mIsResume && mediaStoreImageEvent.buckets != null) {
            for (model in mediaStoreImageEvent.buckets) {
                if (model.name == mFolderName) {
                    mMediaFolderModel = model
                    break
                }
            }

            // Images deleted since the page opened leave it on the last one; a folder with none casts nothing.
            mInitPosition = minOf(mInitPosition, mMediaFolderModel.items.size - 1).coerceAtLeast(0)
            // For example, a start position of 7 with five images becomes 4, and with no images
            // becomes 0 because max(-1, 0) is 0.
            refreshPicNum(mInitPosition)

            // A fresh adapter replaces any earlier one, and that earlier adapter's pool of views
            // is dropped with it.
            mImagePageAdapter = ImagePagerAdapter()
            mImageViewPager.adapter = mImagePageAdapter
            mImageViewPager.setChangeViewCallback(viewPagerChangeCallback)
            mImageViewPager.currentItem = mInitPosition
            // Guarded because an empty folder still clamps to position 0, which would be out of
            // range here.
            if (mMediaFolderModel.items.isNotEmpty()) pushImage(mMediaFolderModel.items[mInitPosition]) // 选中哪个投哪个
            // Marks the start image as cast, so the first finished scroll only casts if the page
            // actually changed.
            lastItemIndex = mInitPosition
            if (mAutoPlay) {
                // Autoplay goes through the button's click path, so the single-image check, the
                // button state and the title update all apply. It starts once, on the first list.
                mAutoPlayBtn.performClick()
                mAutoPlay = false
            }
        }
    }

    /**
     * Serves the file through the local HTTP server under its MIME type and casts the resulting
     * URL as an ImageMedia. It returns early when there is no file or path, or when the activity
     * is not resumed.
     */
    private fun pushImage(mediaFileModel: ResourceIntentGroup.TimedFileEntry) {
        var file = mediaFileModel.file
        if (file == null || TextUtils.isEmpty(file.absolutePath)) {
            return
        }
        if (!mIsResume) {
            return
        }
        val filepath = file.absolutePath
        val mimetype = mediaFileModel.mimeType
        val url = LocalHttpServer.instance.getLocalImageUrl(filepath, mimetype)
        // Toasts are shown only while resumed. A cancel is ignored.
        CastManager.DeviceManager.getInstance().cast(ImageMedia(url), this, object : CastListener {
            override fun onCastSuccess() {
                if (mIsResume) {
                    Toast.makeText(this@PushLocalImageActivity, getString(R.string.cast_success), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onCastFailure(media: Media, errorCode: Int) {
                if (mIsResume) {
                    Toast.makeText(this@PushLocalImageActivity, getString(R.string.cast_failure, errorCode.toString()), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onCancel() {

            }
        }, "cast_image")
    }

    private fun refreshImage() {
        // Runs both from a finished swipe and from the handler's wrap to the first image.
        if (mMediaFolderModel.items == null) {
            return
        }
        val currPosition = mImageViewPager.currentItem
        // For example, with lastItemIndex 2 and the pager at 3, image 3 is cast and lastItemIndex
        // becomes 3. Another finished scroll at 3 then only reschedules autoplay.
        if (mMediaFolderModel.items.size > currPosition && lastItemIndex != currPosition) {
            mInitPosition = currPosition
            val item = mMediaFolderModel.items[currPosition]
            mCurrPushFileName = item.name
            refreshSideState(item.mimeType)
            pushImage(mMediaFolderModel.items[mInitPosition]) // 切换图片时投屏当前图片
            lastItemIndex = currPosition
        }
        // Push data to device,and delay 5000 mills
        if (mIsScrolling) scheduleNextPic(MSG_SHOW_NEXT_PIC, DELAY_TIME)
        else removeMessage(MSG_SHOW_NEXT_PIC)
    }

    private fun refreshSideState(mimetype: String) {
        // The order and count label is shown only for items whose MIME type contains "image".
        if (mimetype.contains("image")) {
            mRight.visibility = View.VISIBLE
        } else {
            mRight.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        when (id) {

            R.id.btn -> {
                // The handler message is dropped here, and mIsScrolling is flipped at the end of
                // this branch.
                if (mIsScrolling) { // 从正在自动播放切换到停止自动播放
                    Analytics.onEvent(this, "stop_play_power_point")
                    removeMessage(MSG_SHOW_NEXT_PIC)
                } else { // 从停止自动播放切换到正在自动播放
                    // A slideshow needs at least two pages. The check only applies once an adapter
                    // exists, and returning leaves mIsScrolling and the button unchanged.
                    if (mImagePageAdapter != null && mImagePageAdapter!!.count <= 1) {
                        Toast.makeText(this, R.string.slideshow_one_pic_err, Toast.LENGTH_SHORT).show()
                        return
                    }
                    Analytics.onEvent(this, "start_play_power_point")
                    Toast.makeText(this, R.string.slideshow_beginning, Toast.LENGTH_SHORT).show()
                    // The first step fires after the full delay. Later steps are scheduled by
                    // refreshImage after each scroll.
                    scheduleNextPic(MSG_SHOW_NEXT_PIC, DELAY_TIME)
                }
                mIsScrolling = !mIsScrolling
                refreshBtnState(mIsScrolling)
                refreshTitle()
            }
            R.id.pushscreen_title_back -> this.onBackPressed()
        }
    }

    /**
     * Builds pages from the current group's items and reuses detached ImageViews through a pool.
     */
    private inner class ImagePagerAdapter : PagerAdapter() {

        /**
         * Views removed by destroyItem wait here until instantiateItem takes them again.
         */
        private val imageViewPool = ArrayList<ImageView>()

        override fun getCount(): Int {
            return if (mMediaFolderModel.items != null) mMediaFolderModel.items.size else 0
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Each page's key is its view, so lookup is by identity.
            return `object` === view
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view: ImageView

            if (imageViewPool.isEmpty()) {
                view = ImageView(this@PushLocalImageActivity)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                view.isFocusable = true
                view.isClickable = true
            } else {
                // Takes the oldest pooled view, which destroyItem has already cleared of its
                // drawable and click listener.
                view = imageViewPool.removeAt(0)
            }
            val imageEntry = mMediaFolderModel.items[position]
            // Loading through the application context ties the Glide request to the application
            // lifecycle rather than this activity's.
            Glide.with(this@PushLocalImageActivity.applicationContext).load("file://" + imageEntry.path).into(view)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val imageView = `object` as ImageView
            // Clearing the drawable before pooling keeps a reused view from briefly showing the
            // old image.
            imageView.setImageDrawable(null)
            imageView.setOnClickListener(null)
            imageViewPool.add(imageView)
            container.removeView(imageView)
        }

        /**
         * Only the pooled, detached views are cleared. Pages still attached to the pager keep
         * their images.
         */
        internal fun recycleResource() {
            for (imageMedia in imageViewPool) {
                imageMedia.setImageDrawable(null)
            }
            imageViewPool.clear()
        }
    }

    /**
     * onPageSelected updates the counter right away, while the cast waits until the scroll
     * finishes.
     */
    private val viewPagerChangeCallback = object : OrientationViewPager.ChangeViewCallback {
        override fun onScrollFinished(currentItem: Int) {
            refreshImage()
        }

        override fun onPageSelected(currPosition: Int) {
            refreshPicNum(currPosition)
        }

    }

    /**
     * Removing before sending keeps at most one pending step, and each call restarts the
     * five-second wait.
     */
    private fun scheduleNextPic(action: Int, delay: Long) {
        if (mHandler != null) {
            mHandler!!.removeMessages(action)
            mHandler!!.sendEmptyMessageDelayed(action, delay)
        }
    }

    private fun removeMessage(action: Int) {
        if (mHandler != null) mHandler!!.removeMessages(action)
    }

    /**
     * Holds the activity through a weak reference and returns when it has been collected.
     */
    private class PushScreenMediaActivityHandler(pushScreenMediaActivity: PushLocalImageActivity) : WeakHandler<PushLocalImageActivity>(pushScreenMediaActivity) {
        @SuppressLint("SwitchIntDef")
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val ref = reference.get()?: return
            when (msg.what) {
                ref.MSG_SHOW_NEXT_PIC -> {
                    if (ref.mImageViewPager.adapter != null) {
                        var index = ref.mImageViewPager.currentItem
                        // On the last page the pager jumps to 0 without animation and refreshImage
                        // is called directly to cast it and schedule the next step. For example,
                        // four images at index 3 go to 0.
                        if (index == ref.mImageViewPager.adapter!!.count - 1) {
                            ref.mImageViewPager.setCurrentItem(0,false)
                            ref.refreshImage()
                        } else {
                            // Moves one page with animation. The next step is scheduled when the
                            // scroll callback runs refreshImage.
                            ref.mImageViewPager.setCurrentItem(++index)
                        }
                    }
                }
            }
        }
    }
}
