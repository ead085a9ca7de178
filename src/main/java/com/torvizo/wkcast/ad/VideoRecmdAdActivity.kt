/*
 * Shows a screen with an optional native ad, up to three recommended videos and a panel for push
 * status, and closes itself once a push has succeeded and a timer has run out. onCreate binds the
 * views, takes the recommended list from AdConfigManager and an ad from NativeAdLoader, fills both
 * sections and builds the handler. While resumed, the activity is registered on the SharedHolder
 * bus and has a 5000 ms message pending. The timer sets isOverTime and a succeeded push sets
 * isPlaySucceed, and whichever comes second checks the other before calling finish.
 */
package com.torvizo.wkcast.ad

import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.squareup.otto.Subscribe
import com.torvizo.wkcast.WeakHandler
import com.torvizo.wkcast.R
import com.torvizo.wkcast.activity.BaseActivity
import com.torvizo.wkcast.RouterUtils.PageRouter
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.dbmodel.CastVideoHistory
import com.torvizo.wkcast.dbmodel.CastVideoDBHelper
import com.torvizo.wkcast.util.SharedPrefsHelper
import com.torvizo.wkcast.net.VideoModel
import com.torvizo.wkcast.tip.TipManager

class VideoRecmdAdActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mADTitle: TextView
    private lateinit var mADDes: TextView
    private lateinit var mADBtn: TextView
    private lateinit var mADImage: ImageView
    private lateinit var mADIcon: ImageView
    private lateinit var mADCornor: ImageView
    private lateinit var mAdLayout: ViewGroup
    private lateinit var mRecmdLayout: ViewGroup
    private lateinit var mRefreshBtn: TextView

    private lateinit var mTPStatusPic: ImageView
    private lateinit var mTPMsgError: TextView
    private lateinit var mTPLayoutError: View
    private lateinit var mTPLayoutIng: View
    private lateinit var mTPLayoutSuccess: View

    private lateinit var mHandler: VideoRecmdAdActivityHandler
    /**
     * Used as the message what code for the timeout, and the handler compares each incoming
     * msg.what against this value.
     */
    private var MSG_FINISH_ACTIVITY = 0
    private val DELAY_TIME = 5000L
    /**
     * This flag and isOverTime form a two-part close condition. Neither finishes the activity
     * alone, and each one's setter reads the other.
     */
    private var isPlaySucceed = false
    private var isOverTime = false
    /**
     * Stays null when the loader returns no ad. Then the ad layout stays hidden, no ad listeners
     * are attached, and the null-safe calls in onClick and onPause do nothing.
     */
    private var mADData: BaseNativeAd? = null
    private var isResume = false
    private var mRecmdVideoList: ArrayList<VideoModel> = ArrayList<VideoModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setImmersionBar(ImmersionBar.with(this))
        getImmersionBar().statusBarColor(R.color.pstsTabBackground)
        getImmersionBar().statusBarAlpha(0f)
        getImmersionBar().statusBarDarkFont(true, 0.2f)
        getImmersionBar().init()
        setContentView(R.layout.activity_video_recmd)
        findViewById<View>(R.id.btn_close).setOnClickListener(this)
        mTPStatusPic = findViewById(R.id.tp_status_pic)
        mRecmdLayout = findViewById(R.id.recmd_layout)
        mRefreshBtn = findViewById(R.id.tp_status_failed_btn)
        mRefreshBtn.setOnClickListener(this)
        mTPMsgError = findViewById(R.id.tp_msg_error)
        mTPLayoutError = findViewById(R.id.tp_layout_error)
        mTPLayoutError.setVisibility(View.GONE)
        mTPLayoutIng = findViewById(R.id.tp_layout_ing)
        mTPLayoutSuccess = findViewById(R.id.tp_layout_succeed)
        mTPLayoutSuccess.setVisibility(View.GONE)
        mAdLayout = findViewById(R.id.ad_layout)
        mAdLayout.setVisibility(View.GONE)
        mADTitle = findViewById(R.id.ad_native_large_title)
        mADImage = findViewById(R.id.ad_native_large_container)
        mADDes = findViewById(R.id.ad_native_large_desc)
        mADIcon = findViewById(R.id.ad_native_large_icon)
        mADBtn = findViewById(R.id.ad_native_large_btn)
        mADCornor = findViewById(R.id.img_ad_corner)
        // The list may be empty, and setRecmdVideoData then hides the whole recommendation
        // section.
        mRecmdVideoList = AdConfigManager.getInstance().getVideoRecmdList()
        mADData = NativeAdLoader.loadAd(this, NativeAdLoader.getAdId())
        setAdData()
        // Must be assigned before onResume, which posts the timeout message to it.
        mHandler = VideoRecmdAdActivityHandler(this)
        setRecmdVideoData()

    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.btn_close -> finish()
            // Ad clicks are forwarded only when an ad exists and reports itself valid; otherwise
            // the tap is dropped without an analytics event.
            R.id.ad_layout, R.id.ad_native_large_title, R.id.img_ad_corner, R.id.ad_native_large_btn -> {
                mADData?.run {
                    if (isValid()) {
                        Analytics.onEvent(this@VideoRecmdAdActivity, "tp_native_ad_click")
                        onClicked(this@VideoRecmdAdActivity, v)
                    }
                }
            }
            R.id.tp_status_failed_btn -> {
                // Stores the refresh_device preference as true and closes; the screen itself does
                // no refresh work.
                SharedPrefsHelper.putPreference(this, "refresh_device", true)
                finish()
            }
            R.id.recmd_video0, R.id.recmd_video1, R.id.recmd_video2 -> {
                // The tag is the VideoModel stored by setRecmdVideoData, which sets a click
                // listener only on slots it filled.
                val video = v.tag as VideoModel
                val title = video.name
                Analytics.onEvent(
                    this@VideoRecmdAdActivity,
                    "video_recmd_activity_click_video",
                    title
                )
                PageRouter.openPage(video.router, this)
                finish()
            }
        }
    }

    /**
     * @param idName xml 中对应的变量名称
     * @return id
     */
    fun getViewId(idName: String): Int {
        // Resolves an id by its XML name at runtime; getIdentifier returns 0 when no such id
        // exists.
        return resources.getIdentifier(idName, "id", packageName)
    }

    /**
     * 处理推荐视频数据，如果对应索引的数据存在，就显示对应的小窗口，并设置缩略图、名称、以及点击事件，否则设置它的可见性为 INVISIBLE
     */
    private fun setRecmdVideoData() {
        if (!mRecmdVideoList.isEmpty()) {
            mRecmdLayout.visibility = View.VISIBLE
            // Fills three fixed slots. For example, with two videos, slots 0 and 1 show the first
            // two entries and slot 2 becomes INVISIBLE.
            for (x in 0..2) {
                // The slot, picture and title views are found by the index x appended to fixed
                // name prefixes, so the layout must define all three ids for every index.
                val frameLayoutId = getViewId("recmd_video$x")
                val viewGroup = findViewById<ViewGroup>(frameLayoutId)
                val thumbnailImg = findViewById<ImageView>(getViewId("recmd_video_pic$x"))
                val titleTv = findViewById<TextView>(getViewId("recmd_video_title$x"))
                if (mRecmdVideoList.size > x) {
                    viewGroup.visibility = View.VISIBLE
                    val tpVideoModel = mRecmdVideoList[x]
                    if (TextUtils.isEmpty(tpVideoModel.name)) {
                        titleTv.visibility = View.GONE
                    } else {
                        titleTv.visibility = View.VISIBLE
                        titleTv.text = tpVideoModel.name
                    }
                    Glide.with(this@VideoRecmdAdActivity).load(tpVideoModel.pic).into(thumbnailImg)
                    viewGroup.tag = tpVideoModel
                    viewGroup.setOnClickListener(this)
                } else {
                    // INVISIBLE keeps the slot's space, so the filled slots do not shift position.
                    viewGroup.visibility = View.INVISIBLE
                }
            }
        } else {
            mRecmdLayout.visibility = View.GONE
        }
    }

    /**
     * Hides any ad view whose field is empty and fills the rest. The image and the corner badge
     * are shown or hidden together, since both depend on imageUrl.
     */
    private fun setAdData() {
        if (mADData == null) {
            mAdLayout.visibility = View.GONE
            return
        }
        mADData?.apply {
            if (TextUtils.isEmpty(title)) {
                mADTitle.visibility = View.GONE
            } else {
                mADTitle.visibility = View.VISIBLE
                mADTitle.text = title
            }
            if (TextUtils.isEmpty(buttonText)) {
                mADBtn.visibility = View.GONE
            } else {
                mADBtn.visibility = View.VISIBLE
                mADBtn.text = buttonText
            }
            if (TextUtils.isEmpty(description)) {
                mADDes.visibility = View.GONE
            } else {
                mADDes.visibility = View.VISIBLE
                mADDes.text = description
            }
            if (TextUtils.isEmpty(imageUrl)) {
                mADImage.visibility = View.GONE
                mADCornor.visibility = View.GONE
            } else {
                mADImage.visibility = View.VISIBLE
                mADCornor.visibility = View.VISIBLE
                Glide.with(this@VideoRecmdAdActivity).load(imageUrl).into(mADImage)
            }
            if (TextUtils.isEmpty(iconUrl)) {
                mADIcon.visibility = View.GONE
            } else {
                mADIcon.visibility = View.VISIBLE
                Glide.with(this@VideoRecmdAdActivity).load(iconUrl).into(mADIcon)
            }
        }
        // These four views match the ad branch in onClick, so any of them triggers the ad click.
        mAdLayout.setOnClickListener(this)
        mADTitle.setOnClickListener(this)
        mADCornor.setOnClickListener(this)
        mADBtn.setOnClickListener(this)
        // The early return above guarantees mADData is non-null here, which the !! in showAdView
        // relies on.
        showAdView()
        Analytics.onEvent(this@VideoRecmdAdActivity, "tp_native_ad_show")
    }

    fun showAdView() {
        mAdLayout.visibility = View.VISIBLE
        mADData!!.apply {
            // Reports the exposure on the same container that is about to become visible.
            onExposed(this@VideoRecmdAdActivity, mAdLayout)
            // Moves only vertically, from one parent height below its place (1.0) to its final
            // spot (0.0), so the ad slides up from the bottom over 400 ms. fillAfter keeps it at
            // the end position.
            val sa: Animation = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,
                0.0f,
                Animation.RELATIVE_TO_PARENT,
                0.0f,
                Animation.RELATIVE_TO_PARENT,
                1.0f,
                Animation.RELATIVE_TO_PARENT,
                0.0f
            )
            sa.duration = 400
            sa.fillAfter = true
            mAdLayout.startAnimation(sa)
        }
    }

    val CONTROL_BAR_ANIM_INTERVAL: Long = 500

    override fun onResume() {
        super.onResume()
        isResume = true
        // Registration lasts only while resumed, so push status events that arrive while paused
        // are not delivered here.
        SharedHolder.getInstance().register(this)
        // Each resume starts a fresh 5000 ms timer, because onPause removes every pending message.
        // Time spent paused therefore does not count toward the timeout.
        mHandler.sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, DELAY_TIME)
    }

    override fun onPause() {
        super.onPause()
        isResume = false
        mADData?.pause()
        SharedHolder.getInstance().unregister(this)
        // Passing null clears all callbacks and messages of this handler, including the pending
        // timeout.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        // The same page name is passed to onPageStart here and onPageEnd in onStop, so the two
        // calls pair up.
        Analytics.onPageStart(this, "视频推荐页")
    }

    override fun onStop() {
        super.onStop()
        Analytics.onPageEnd(this, "视频推荐页")
    }

    /**
     * Event Bus 事件：视频推送通知
     */
    @Subscribe
    fun onVideoPushStatusArrived(playVideoStatus: PlayVideoStatus) {
        // Only a failed or a succeeded push is shown; any other status is ignored.
        when (playVideoStatus.type) {
            // 推送失败
            PushVideoActivity.STATUS_FAILED -> {
                mTPLayoutError.visibility = View.VISIBLE
                mTPLayoutIng.visibility = View.GONE
                mTPLayoutSuccess.visibility = View.GONE

                // When an error code is present, it is formatted into the longer failure message;
                // otherwise the generic failure text is used.
                if (!TextUtils.isEmpty(playVideoStatus.errorCode)) {
                    mTPMsgError.text = getString(R.string.tp_msg_failed2, playVideoStatus.errorCode)
                } else {
                    mTPMsgError.text = getString(R.string.tp_msg_failed)
                }
                mTPStatusPic.setImageResource(R.drawable.kuaidian_home_img)
                // Shows the refresh button, whose click in onClick stores refresh_device and
                // closes the screen.
                mRefreshBtn.visibility = View.VISIBLE
                reportPlayError(playVideoStatus)
            }
            // 推送成功
            PushVideoActivity.STATUS_SUCCEED -> {
                TipManager.hideTip(this)
                mTPLayoutError.visibility = View.GONE
                mTPLayoutIng.visibility = View.GONE
                mTPLayoutSuccess.visibility = View.VISIBLE
                mTPStatusPic.setImageResource(R.drawable.tp_status_pic_ing)
                // The panel is switched to the success state before handlePlaySuccess runs,
                // because that method may finish the activity.
                handlePlaySuccess(playVideoStatus)
            }
            else -> {
            }
        }
    }

    /**
     * 视频播放错误日志上报
     *
     * @param status 视频播放状态
     */
    private fun reportPlayError(status: PlayVideoStatus) {
        // The status reason string is sent as the analytics event name itself.
        val eventName = status.reason
        Analytics.onEvent(this@VideoRecmdAdActivity, eventName)
    }

    /**
     * 播放成功之后的处理逻辑
     */
    private fun handlePlaySuccess(status: PlayVideoStatus) {
        val videoUrl = status.pageUrl
        var videoName: String? = status.pageTitle
        // A missing or empty title falls back to the app name, so videoName is non-null from here
        // on, which the !! calls below rely on.
        if (videoName.isNullOrEmpty()) {
            videoName = getString(R.string.app_name)
        }
        // The last visited page and its title are stored only when a URL came with the status.
        if (videoUrl != null) {
            SharedPrefsHelper.putPreference(this@VideoRecmdAdActivity, "lastvisitvidoepage", videoUrl)
            SharedPrefsHelper.putPreference(this@VideoRecmdAdActivity, "lastvisitvideopagetitle", videoName!!)
        }
        Analytics.onEvent(this@VideoRecmdAdActivity, status.reason)
        // History is saved only for a non-empty URL, so an empty-string URL still updates the
        // preferences above but adds no history row.
        if (!videoUrl.isNullOrEmpty() && !videoName.isNullOrEmpty()) {
            val imgUrl = status.videoPic
            val ts = System.currentTimeMillis()
            val castVideoHistory = CastVideoHistory(imgUrl, videoUrl!!, videoName!!, true, ts)
            CastVideoDBHelper.saveVideoHistory(this@VideoRecmdAdActivity, castVideoHistory)
        }
        // Reads the success count with a default of 0 and writes it back plus one; for example, a
        // stored 3 becomes 4.
        val count = SharedPrefsHelper.getPreference(this@VideoRecmdAdActivity, "PUSH_VIDEO_SUCCESS", 0) as Int
        SharedPrefsHelper.putPreference(this@VideoRecmdAdActivity, "PUSH_VIDEO_SUCCESS", count + 1)
        isPlaySucceed = true
        // If the timer has already fired, this success completes the close condition now;
        // otherwise the handler checks isPlaySucceed when the timer fires.
        if (isOverTime && TipManager.isTipShowing(this@VideoRecmdAdActivity)) {
            finish()
        }
    }

    /**
     * Holds the activity through WeakHandler's reference, so it can be collected while a delayed
     * message is still queued. A message arriving after that is ignored.
     */
    class VideoRecmdAdActivityHandler(activity: VideoRecmdAdActivity) : WeakHandler<VideoRecmdAdActivity>(activity) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            val activity = reference.get()
            if (activity == null || msg == null) {
                return
            }
            if (msg.what == activity.MSG_FINISH_ACTIVITY) {
                // Marks the timeout even when the activity cannot close yet, so a later success in
                // handlePlaySuccess can finish it right away.
                activity.isOverTime = true
                if (activity.isPlaySucceed && TipManager.isTipShowing(activity)) {
                    activity.finish()
                }
            }
        }
    }
}
