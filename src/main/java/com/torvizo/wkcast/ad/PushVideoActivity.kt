/*
 * Shows the result of pushing a video to be cast. The screen opens in an in-progress view. When
 * the launching intent, or a later one through onNewIntent, carries a PlayVideoStatus of type
 * succeeded or failed, dispatchStatus waits 300 ms and fills in the result view. showSucceed
 * stores the played page in preferences and cast history and bumps a success counter, while
 * showFailed shows an error code; both end in animateToResult, which swaps the two views. A native
 * ad is loaded in onCreate and shown either by the attach listener on load or by showAdIfReady,
 * which needs the activity resumed and the result view visible.
 */
package com.torvizo.wkcast.ad

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.gyf.barlibrary.ImmersionBar
import com.transitionseverywhere.ChangeBounds
import com.transitionseverywhere.ChangeTransform
import com.transitionseverywhere.Fade
import com.transitionseverywhere.Slide
import com.transitionseverywhere.TransitionManager
import com.transitionseverywhere.TransitionSet
import com.torvizo.wkcast.R
import com.torvizo.wkcast.activity.NormalBrowserActivity
import com.torvizo.wkcast.ad.chuanshanjia.CSJAd
import com.torvizo.wkcast.ad.chuanshanjia.CSJNativeExpressAd
import com.torvizo.wkcast.config.ConfigClient
import com.torvizo.wkcast.dbmodel.CastVideoDBHelper
import com.torvizo.wkcast.dbmodel.CastVideoHistory
import com.torvizo.wkcast.RouterUtils.PageRouter
import com.torvizo.wkcast.share.ShareActivity
import com.torvizo.wkcast.share.ShareHelper
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.util.DimensionUtils
import com.torvizo.wkcast.util.SharedPrefsHelper

class PushVideoActivity: AppCompatActivity(), View.OnClickListener {

    /**
     * Handles the close icon, help link, ad-close text and share button, all registered in
     * onCreate; other ids fall through to the empty branch.
     */
    override fun onClick(v: View?) {
        v?: return
        when(v.id) {
            R.id.close -> { finish() }
            R.id.push_video_status_method -> {
                val title = getString(R.string.yindao_three_cast_failure)
                NormalBrowserActivity.startThis("http://static.example/help/helppage/sjsb.html", title)
            }
            R.id.tv_ad_close -> {
                Analytics.onEvent(this, "CLOSE_AD_PUSH_VIDEO_CLICK")
                // The ad-close label does not hide the ad here; it routes to the pay page.
                PageRouter.openPage("/page/pay", this)
            }
            R.id.rl_share_btn -> {
                Analytics.onEvent(this, "SHARE_IN_PUSH_VIDEO")
                // Share fields are read from ConfigClient at click time, tagged with the source
                // "video_push".
                ShareHelper.openSharePageWithType(this, ConfigClient.shareUrl.value(), ConfigClient.shareTitle.value(),
                        ConfigClient.shareMsg.value(), ConfigClient.shareIcon.value(), "video_push", ShareActivity.FROM_TYPE_CAST_SUCCESS)
            }
            else -> {}
        }
    }

    private lateinit var mImmersionBar: ImmersionBar
    /**
     * Comes from the STATUS extra and defaults to STATUS_ING; rendering itself is driven by
     * playVideoStatus.type.
     */
    private var mStatus = STATUS_ING

    private lateinit var mPushVideoIng: RelativeLayout
    private lateinit var mPushVideoResult: LinearLayout
    private lateinit var mParent: LinearLayout

    private lateinit var rlShareLayout: RelativeLayout
    private lateinit var ivSharePic: ImageView
    private lateinit var rlShareBtn: RelativeLayout

    private lateinit var mPushVideoStatusTitle: TextView
    private lateinit var mPushVideoStatusDesLayout: RelativeLayout
    private lateinit var mPushVideoStatusDes: TextView

    private lateinit var mAdLayout: RelativeLayout

    /**
     * Set in onResume and cleared in onPause; showAdIfReady returns early while false and is not
     * retried on resume.
     */
    private var isResumed = false

    private var mPlayVideoStatus: PlayVideoStatus? = null

    /**
     * Only onAdReady reacts, handing off to showAdIfReady; every other callback is a no-op.
     */
    val adLoader: NativeExpressAdWrapper = object : NativeExpressAdWrapper() {

        override fun onAdReady() {
            showAdIfReady()
        }

        override fun onAdFailed() {}

        override fun onAdExposed() {}

        override fun onAdClicked() {}

        override fun onAdClosed() {}

        override fun onRenderFail() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mImmersionBar = ImmersionBar.with(this)
        mImmersionBar.statusBarAlpha(0F)
        mImmersionBar.statusBarDarkFont(true, 0.2F)
        mImmersionBar.init()
        setContentView(R.layout.activity_push_video)
        mAdLayout = findViewById(R.id.ad_layout)
        // Width in dp: screen pixels over density, minus 40. For example, 1080 px at density 3.0
        // gives 360 - 40 = 320, truncated to Int before load.
        val width = DimensionUtils.screenWidth(this) / resources.displayMetrics.density - 40
        adLoader.load(this, "web_results_ad", width.toInt())
        // Picks the showAd overload by ad type: a CSJNativeExpressAd uses the default rendering,
        // and a CSJAd is drawn into ad_native_like_banner. Any other type shows nothing from this
        // listener.
        adLoader.attach(mAdLayout, object : AdCallbacks.AdListener {
            override fun onAdLoaded(baseAd: BaseNativeAd?) {
                if (baseAd is CSJNativeExpressAd) adLoader.showAd(mAdLayout)
                if (baseAd is CSJAd) adLoader.showAd(mAdLayout, R.layout.ad_native_like_banner)
            }

            override fun onAdEmpty() {}
        })
        // Without the extras, mPlayVideoStatus stays null and the screen remains in the
        // in-progress view until onNewIntent delivers a status.
        mStatus = intent.getIntExtra(STATUS, STATUS_ING)
        mPlayVideoStatus = intent.getParcelableExtra(PLAY_VIDEO_STATUS)
        findViewById<TextView>(R.id.tv_ad_close).setOnClickListener(this)
        mPushVideoIng = findViewById(R.id.push_video_ing)
        mPushVideoResult = findViewById(R.id.push_video_status)
        mParent = findViewById(R.id.root)
        rlShareLayout = findViewById(R.id.rl_push_share_layout)
        ivSharePic = findViewById(R.id.iv_share_pic)
        rlShareBtn = findViewById(R.id.rl_share_btn)
        rlShareBtn.setOnClickListener(this)
        mPushVideoStatusTitle = findViewById(R.id.push_video_status_title)
        mPushVideoStatusDesLayout = findViewById(R.id.push_video_status_des_layout)
        mPushVideoStatusDes = findViewById(R.id.push_video_status_des)
        findViewById<TextView>(R.id.push_video_status_method).setOnClickListener(this)
        findViewById<ImageView>(R.id.close).setOnClickListener(this)
        mPlayVideoStatus?.run {
            dispatchStatus(this)
        }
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
        isResumed = true
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
    }

    /**
     * Replaces both status fields; a non-null status is dispatched again, so the result text and
     * animation can run a second time on the same instance.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.run {
            mStatus = getIntExtra(STATUS, STATUS_ING)
            mPlayVideoStatus = getParcelableExtra(PLAY_VIDEO_STATUS)
            mPlayVideoStatus?.run { dispatchStatus(this) }
        }
    }

    /**
     * Only the succeeded and failed types act; STATUS_ING and unknown types are ignored. The
     * Handler is created on the calling thread, so the delayed call runs there after 300 ms.
     */
    private fun dispatchStatus(playVideoStatus: PlayVideoStatus?) {
        playVideoStatus?: return
        when(playVideoStatus.type) {
            STATUS_SUCCEED -> {
                Handler().postDelayed({ showSucceed(playVideoStatus) }, 300)
            }
            STATUS_FAILED -> {
                Handler().postDelayed({ showFailed(playVideoStatus) }, 300)
            }
            else -> {}
        }
    }

    private fun showFailed(playVideoStatus: PlayVideoStatus) {
        mPushVideoStatusTitle.text = getString(R.string.tp_status_failed)
        mPushVideoStatusDesLayout.visibility = View.VISIBLE
        try {
            // If the code can't be converted to Int, the catch shows the generic URL error text
            // instead of a number.
            val errorCode = playVideoStatus.errorCode.toInt()
            mPushVideoStatusDes.text =
                    getString(R.string.error_code, errorCode)
        } catch (e: Exception) {
            mPushVideoStatusDes.text = getString(R.string.get_url_error)
        }
        // The status's reason string is used directly as the analytics event name.
        Analytics.onEvent(this, playVideoStatus.reason)
        animateToResult()
    }

    private fun showSucceed(playVideoStatus: PlayVideoStatus) {
        mPushVideoStatusTitle.text = getString(R.string.push_video_status_succeed)
        mPushVideoStatusDesLayout.visibility = View.GONE
        val playUrl = playVideoStatus.pageUrl
        var playUrlName = playVideoStatus.pageTitle
        // A null or empty title falls back to the app name, so playUrlName is non-null from here
        // on and the !! below cannot throw.
        if (TextUtils.isEmpty(playUrlName)) {
            playUrlName = getString(R.string.app_name)
        }
        // Preferences are written for any non-null URL, even an empty one; the history entry below
        // needs a non-empty URL.
        if (playUrl != null) {
            SharedPrefsHelper.putPreference(this, "lastvisitvidoepage", playUrl)
            SharedPrefsHelper.putPreference(this, "lastvisitvideopagetitle", playUrlName!!)
        }
        Analytics.onEvent(this, playVideoStatus.reason)
        // After the fallback above, the title is never null or empty, so in practice only the URL
        // decides whether history is saved.
        if (playUrl == null || playUrlName == null || TextUtils.isEmpty(playUrl) || TextUtils.isEmpty(playUrlName)) {
            // url和页面名称为空的就不记录了。
        } else {
            val history = CastVideoHistory(playVideoStatus.videoPic, playUrl, playUrlName, true,
                    System.currentTimeMillis())
            CastVideoDBHelper.saveVideoHistory(this, history)
        }
        // Counter defaults to 0 when unset and is incremented, for example 4 becomes 5.
        val pushVideoHistory: Int = SharedPrefsHelper.getPreference(this, "PUSH_VIDEO_SUCCESS", 0) as Int
        SharedPrefsHelper.putPreference(this, "PUSH_VIDEO_SUCCESS", pushVideoHistory+1)
        animateToResult()
    }

    /**
     * beginDelayedTransition must run before the visibility changes so the start state is
     * captured. The progress view fades out, the result view slides in from the bottom, and bounds
     * and transforms animate over 300 ms.
     */
    private fun animateToResult() {
        val transition = TransitionSet()
        val fadeTransition = Fade(Fade.OUT)
        transition.addTransition(fadeTransition.addTarget(mPushVideoIng))
        val slideTransition = Slide(Gravity.BOTTOM)
        transition.addTransition(slideTransition.addTarget(mPushVideoResult))
        transition.addTransition(ChangeBounds())
        transition.addTransition(ChangeTransform())
        transition.setDuration(300L)
        TransitionManager.beginDelayedTransition(mParent, transition)
        mPushVideoIng.visibility = View.GONE
        mPushVideoResult.visibility = View.VISIBLE
        // When the check passes, the share block is shown and no ad is requested here, though
        // onAdReady can still show one later.
        if (AdCallbacks.ShareEligibility.check(this)) rlShareLayout.visibility = View.VISIBLE
        else {
            showAdIfReady()
        }
    }

    /**
     * Never reset, so showAdIfReady calls showAd at most once per activity instance.
     */
    private var mAdShowing = false
    private fun showAdIfReady() {
        if (!isResumed) return
        if (mPushVideoResult.visibility == View.VISIBLE) {
            if (adLoader.isAdReady() && !mAdShowing) {
                mAdLayout.visibility = View.VISIBLE
                adLoader.showAd(mAdLayout)
                mAdShowing = true
            }
            // Logged whenever the result view is visible and the activity resumed, whether or not
            // an ad was shown on this call.
            Analytics.onEvent(this, "play_control_ad_show")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ad when the activity is destroyed.
        adLoader.destoryAd()
    }

    override fun finish() {
        super.finish()
        // Every finish, including the close button, exits with the alpha_out animation.
        overridePendingTransition(0, R.anim.alpha_out)
    }

    companion object {

        /**
         * Any exception from startActivity is swallowed, so a failed launch is silent and no
         * transition is applied.
         */
        fun startThis(context: Activity, status: Int, playVideoStatus: PlayVideoStatus?) {
            val intent = Intent(context, PushVideoActivity::class.java)
            intent.putExtra(STATUS, status)
            intent.putExtra(PLAY_VIDEO_STATUS, playVideoStatus)
            try {
                context.startActivity(intent)
                context.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out)
            } catch (e: Exception) {
            }
        }

        /**
         * Intent extra keys shared by startThis, onCreate and onNewIntent.
         */
        const val STATUS: String = "status"

        const val PLAY_VIDEO_STATUS: String = "play_video_status"

        /**
         * Status values; dispatchStatus acts only on STATUS_SUCCEED and STATUS_FAILED.
         */
        const val STATUS_ING: Int = 0

        const val STATUS_SUCCEED: Int = 1

        const val STATUS_FAILED: Int = 2
    }

}
