/*
 * Plays a video from intent extras in a full-screen player and reacts to that player's callbacks.
 * onCreate reads the URL, title, JSON header string and list of alternative lines, turns the
 * header into a map, then calls init, which configures the player and starts playback either at
 * once or when the shared-element enter transition ends. Tapping pause shows a loaded native ad in
 * the pause layout, and resuming hides it and loads a fresh one. Line switching and casting go
 * through activities started for result, and onActivityResult either reruns init with the new URL
 * or casts the video to a connected device.
 */
package com.torvizo.wkcast.video

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.transition.Transition
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.bigkoo.svprogresshud.SVProgressHUD
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.torvizo.wkcast.R
import com.torvizo.wkcast.ad.AdCallbacks
import com.torvizo.wkcast.ad.BaseNativeAd
import com.torvizo.wkcast.ad.NativeExpressAdWrapper
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.discover.CastListener
import com.torvizo.wkcast.device.media.Media
import com.torvizo.wkcast.device.media.Video
import com.torvizo.wkcast.live.LivePlayUrl
import com.torvizo.wkcast.util.Logger
import org.json.JSONObject

/**
 * The activity registers itself as the player's VideoAllCallBack in init, so the overrides below
 * receive the player's events, and several of them are left empty.
 */
class PlayerActivity : AppCompatActivity(), VideoAllCallBack {

    private lateinit var videoPlayer: SampleVideo
    private var transition: Transition? = null
    private lateinit var mPauseAdLayout: FrameLayout

    internal var orientationUtils: OrientationUtils? = null
    private var isTransition: Boolean = false
    /**
     * Alternative lines from the caller: refreshCurrentLine matches each entry's url against
     * mPlayUrl to show its name, and the whole list goes to the line chooser.
     */
    private var mPlayUrlList: ArrayList<LivePlayUrl> = ArrayList()
    private var mPlayUrl = ""
    private var mPlayHeader = ""
    private var mPlayTitle = ""
    /**
     * Request headers built from mPlayHeader, passed to setUp on every init, so a line switch
     * keeps the same headers.
     */
    private var headMap = HashMap<String, String>()

    /**
     * Ad wrapper shared by the pause handlers: it is set up in onCreate before the first loadAd
     * and destroyed in onDestroy.
     */
    private val adLoader = object : NativeExpressAdWrapper() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play)
        videoPlayer = findViewById(R.id.video_player) as SampleVideo
        isTransition = intent.getBooleanExtra(TRANSITION, false)
        mPauseAdLayout = findViewById(R.id.pause_ad_layout) as FrameLayout

        mPlayUrl = intent.getStringExtra(PLAYER_URL)
        mPlayHeader = intent.getStringExtra(PLAYER_HEAD)
        mPlayTitle = intent.getStringExtra(PLAYER_TITLE)
        mPlayUrlList = intent.getParcelableArrayListExtra(PLAYER_URL_LIST)

        // The header extra is parsed as one flat JSON object, so {"Referer":"x"} yields
        // headMap["Referer"] = "x"; an empty or missing string skips parsing and leaves the map
        // empty.
        if (!TextUtils.isEmpty(mPlayHeader)) {
            val data: JSONObject = JSONObject(mPlayHeader)
            for (key in data.keys()) {
                headMap.put(key, data.getString(key))
            }
        }

        init()
        // The ad wrapper is set up only after init has already configured the player, and
        // refreshAd then loads the first ad for the pause layout.
        adLoader.init(this, "suspended_video_ad", 277)
        refreshAd()
    }

    /**
     * The listener only logs when no ad is available and hides the pause layout when the ad is
     * closed.
     */
    private fun refreshAd() {
        adLoader.loadAd(null, 272, 0, object : AdCallbacks.AdListener {
            override fun onAdEmpty() {
                Logger.log("Player Activity onNoAd")
            }

            override fun onAdClosed(ad: BaseNativeAd?) {
                mPauseAdLayout.visibility = View.GONE
            }
        })
    }

    private fun init() {
        Log.i("jdoe", "mPlayUrl : " + mPlayUrl)
        // setUp is given the current mPlayUrl each time init runs, so a line switch replaces the
        // source with the same headers and title.
        videoPlayer.setUp(mPlayUrl, true, null, headMap, mPlayTitle)
        videoPlayer.setNeedLockFull(true)
        videoPlayer.setIfCurrentIsFullscreen(true)
        val thumbImageView = ImageView(this)
        thumbImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        videoPlayer.setThumbImageView(thumbImageView)

        videoPlayer.titleTextView.visibility = View.VISIBLE
        videoPlayer.backButton.visibility = View.VISIBLE
        // init() runs again on a line switch: the helper it replaces lets go of its listener
        orientationUtils?.releaseListener()
        orientationUtils = OrientationUtils(this, videoPlayer)
        orientationUtils!!.resolveByClick()
        videoPlayer.setIsTouchWiget(true)
        videoPlayer.setVideoAllCallBack(this)
        videoPlayer.backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        // The line name is set before initTransition, which is the step that starts playback.
        refreshCurrentLine()
        initTransition()
    }

    /**
     * The loop has no break, so if several entries share the URL the last one's name is shown; an
     * empty mPlayUrl matches nothing.
     */
    private fun refreshCurrentLine() {
        if (!mPlayUrlList.isEmpty()) {
            for (i in 0..mPlayUrlList.size - 1) {
                if (!TextUtils.isEmpty(mPlayUrl) && mPlayUrl == mPlayUrlList[i].url) {
                    videoPlayer.setPlayerlineName(mPlayUrlList[i].name)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 is the device chooser, where result 2 leads to casting; request 3 with result
        // 4 carries the picked URL under "current_line".
        if (requestCode == 1 && resultCode == 2) {
            castVideoToTV()
        } else if (requestCode == 3 && resultCode == 4) {
            if (data != null) {
                mPlayUrl = data.getStringExtra("current_line")
                refreshCurrentLine()
                // init also calls refreshCurrentLine, then sets up the player again with the new
                // URL and restarts playback through initTransition.
                init()
            }
        }
    }

    /**
     * With a connected device, the current play position is sent along with the URL, title and raw
     * header string; success finishes this activity, while failure only dismisses the progress
     * HUD. Without one, the device chooser opens, and its result comes back through
     * onActivityResult.
     */
    private fun castVideoToTV() {
        val hud = SVProgressHUD(this)
        if (CastManager.DeviceManager.getInstance().getCurrentDevice() != null && CastManager.DeviceManager.getInstance().getCurrentDevice()!!.isConnected()) {
            hud.showWithStatus(getString(R.string.casting), SVProgressHUD.SVProgressHUDMaskType.ClearCancel)
            // The Int position is widened to Long and passed as the Video's duration argument.
            val progress: Long = videoPlayer.currentPositionWhenPlaying.toLong()
            CastManager.DeviceManager.getInstance().getCurrentDevice()!!.castVideo(this, Video(mPlayUrl, mPlayTitle, header = mPlayHeader, duration = progress), object : CastListener {
                override fun onCastSuccess() {
                    Toast.makeText(this@PlayerActivity, getString(R.string.tp_msg_succeed), Toast.LENGTH_SHORT).show()
                    hud.dismiss()
                    finish()
                }

                override fun onCancel() {
                }

                override fun onCastFailure(media: Media, errCode: Int) {
                    Toast.makeText(this@PlayerActivity, getString(R.string.tp_status_failed), Toast.LENGTH_SHORT).show()
                    hud.dismiss()
                }
            }, "cast_video_from_phone_play_activity")
        } else {
            startActivityForResult(Intent(this, ChooseDeviceActivity::class.java), 1)
        }
    }

    /**
     * The player is paused here and resumed in onResume, so playback follows the activity's
     * foreground state.
     */
    override fun onPause() {
        super.onPause()
        videoPlayer.onVideoPause()
    }

    override fun onStart() {
        super.onStart()
        Analytics.onPageStart(this, "")
    }

    override fun onStop() {
        super.onStop()
        Analytics.onPageEnd(this, "")
    }

    override fun onResume() {
        super.onResume()
        videoPlayer.onVideoResume()
    }

    @TargetApi(19)
    override fun onDestroy() {
        // The ad and the orientation listener are released before super.onDestroy.
        adLoader.destoryAd()
        if (orientationUtils != null) {
            orientationUtils!!.releaseListener()
        }
        super.onDestroy()
    }

    /**
     * The activity is detached as the callback before all players are released, so events raised
     * during the release no longer reach it.
     */
    override fun onBackPressed() {
        videoPlayer.setVideoAllCallBack(null)
        GSYVideoManager.releaseAllVideos()
        // This is the same condition as in initTransition: with a shared-element entry on API 21+,
        // the default back handling runs the return transition; otherwise the activity finishes
        // after 500 ms with a fade.
        if (isTransition && Build.VERSION.SDK_INT >= 21) {
            super.onBackPressed()
        } else {
            // Finish after a short delay with a fade animation
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    finish()
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
                }
            }, 500)
        }
    }

    private fun initTransition() {
        // Entry is postponed only long enough to name the shared view and attach the listener, and
        // in this branch playback starts only from that listener.
        if (isTransition && Build.VERSION.SDK_INT >= 21) {
            postponeEnterTransition()
            ViewCompat.setTransitionName(videoPlayer, IMG_TRANSITION)
            addTransitionListener()
            startPostponedEnterTransition()
        } else {
            videoPlayer.startPlayLogic()
        }
    }

    @TargetApi(21)
    private fun addTransitionListener(): Boolean {
        transition = window.sharedElementEnterTransition
        if (transition != null) {
            transition!!.addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)
                    videoPlayer.startPlayLogic()
                    // The listener removes itself, so playback is started once per transition.
                    transition.removeListener(this)
                }
            })
            return true
        }
        return false
    }

    /**
     * Every pause tap is counted; a ready ad is shown, otherwise the layout stays hidden and an ad
     * is requested so a later pause can show it.
     */
    private fun showPauseADLayout() {
        Analytics.onEvent(this, "player_stop_click")
        if (adLoader.isAdReady()) {
            mPauseAdLayout.visibility = View.VISIBLE
            adLoader.showAd(mPauseAdLayout)
            Analytics.onEvent(this, "player_ad_show")
        } else {
            mPauseAdLayout.visibility = View.GONE
            adLoader.requestAd()
        }
    }

    /**
     * Resuming hides the ad and loads a new one through refreshAd.
     */
    private fun dismissPauseADLayout() {
        mPauseAdLayout.visibility = View.GONE
        refreshAd()
    }

    override fun onStartPrepared(url: String, vararg objects: Any) {
        Logger.log("onStartPrepared")
    }

    override fun onPrepared(url: String, vararg objects: Any) {
        Logger.log("onPrepared")
    }

    override fun onClickStartIcon(url: String, vararg objects: Any) {
    }

    override fun onClickStartError(url: String, vararg objects: Any) {
    }

    /**
     * Normal and full-screen stop both lead to the same pause-ad handling.
     */
    override fun onClickStop(url: String, vararg objects: Any) {
        showPauseADLayout()
    }

    override fun onClickStopFullscreen(url: String, vararg objects: Any) {
        showPauseADLayout()
    }

    /**
     * Normal and full-screen resume both hide the ad.
     */
    override fun onClickResume(url: String, vararg objects: Any) {
        dismissPauseADLayout()
    }

    override fun onClickResumeFullscreen(url: String, vararg objects: Any) {
        dismissPauseADLayout()
    }

    override fun onClickSeekbar(url: String, vararg objects: Any) {
    }

    override fun onClickSeekbarFullscreen(url: String, vararg objects: Any) {
    }

    override fun onClickStartThumb(url: String, vararg objects: Any) {
    }

    override fun onClickBlank(url: String, vararg objects: Any) {
    }

    override fun onClickBlankFullscreen(url: String, vararg objects: Any) {
    }

    /**
     * This uses the same request code as castVideoToTV, so a device picked here also leads to
     * castVideoToTV.
     */
    override fun onClickPlayerTv() {
        startActivityForResult(Intent(this, ChooseDeviceActivity::class.java), 1)
    }

    /**
     * The chooser gets the list and the current URL; its pick arrives in onActivityResult under
     * request code 3.
     */
    override fun onClickPlayerLines() {
        ChoosePlayUrlActivity.start(this, mPlayUrlList, mPlayUrl)
    }

    override fun onTouchScreenSeekVolume(url: String, vararg objects: Any) {
    }

    override fun onTouchScreenSeekPosition(url: String, vararg objects: Any) {

    }

    override fun onTouchScreenSeekLight(url: String, vararg objects: Any) {
    }

    /**
     * A playback error closes the player screen.
     */
    override fun onPlayError(url: String, vararg objects: Any) {
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onAutoComplete(url: String, vararg objects: Any) {
    }

    override fun onEnterSmallWidget(url: String, vararg objects: Any) {
    }

    /**
     * Leaving the small window also closes the screen.
     */
    override fun onQuitSmallWidget(url: String, vararg objects: Any) {
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onEnterFullscreen(url: String, vararg objects: Any) {
    }

    override fun onQuitFullscreen(url: String, vararg objects: Any) {
    }

    /**
     * These are the extra keys and transition name that callers must use when starting this
     * activity.
     */
    companion object {

        val IMG_TRANSITION = "IMG_TRANSITION"

        val TRANSITION = "TRANSITION"

        val PLAYER_URL = "player_url"

        val PLAYER_TITLE = "player_title"

        val PLAYER_HEAD = "player_head"

        val PLAYER_URL_LIST = "player_url_list"
    }

}
