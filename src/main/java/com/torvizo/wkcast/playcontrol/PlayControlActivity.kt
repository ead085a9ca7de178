/*
 * Runs a remote-playback control screen. Playback heartbeats arrive on the SharedHolder bus and
 * update the volume and progress views. A Handler that holds the activity weakly runs timed steps
 * for seeking, the volume keys and a one-second progress tick. Fast-forward and rewind change
 * curPosition locally, send a seek to the CastManager player, and open a three-second window in
 * which heartbeat positions are ignored. A native ad is loaded in onCreate; once shown,
 * updateDpadControlBoard slides the ad area in and shrinks the buttons. Bus registration and all
 * pending messages are tied to onResume and onPause.
 */
package com.torvizo.wkcast.playcontrol

import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.gyf.barlibrary.ImmersionBar
import com.qq.e.ads.nativ.NativeExpressADView
import com.squareup.otto.Subscribe
import com.transitionseverywhere.ChangeBounds
import com.transitionseverywhere.Fade
import com.transitionseverywhere.Slide
import com.transitionseverywhere.TransitionManager
import com.transitionseverywhere.TransitionSet
import com.transitionseverywhere.extra.Scale
import com.torvizo.wkcast.WeakHandler
import com.torvizo.wkcast.R
import com.torvizo.wkcast.RouterUtils
import com.torvizo.wkcast.activity.BaseActivity
import com.torvizo.wkcast.ad.AdCallbacks
import com.torvizo.wkcast.ad.BaseNativeAd
import com.torvizo.wkcast.ad.NativeExpressAdWrapper
import com.torvizo.wkcast.ad.chuanshanjia.CSJAd
import com.torvizo.wkcast.ad.chuanshanjia.CSJNativeExpressAd
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.PlayingStatus
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.util.Logger

@Route(path = "/page/playcontrol")
class PlayControlActivity : BaseActivity(), View.OnClickListener {
    /**
     * Created with the activity but only loaded in onCreate. Its callbacks touch lateinit views,
     * so they must not run before onCreate has bound adGdt and the control board.
     */
    val adLoader = object : NativeExpressAdWrapper() {
        override fun onAdReady() {
            showAd(adGdt)
            updateDpadControlBoard(true)
        }

        override fun onAdFailed() {

        }

        override fun onAdClicked() {

        }

        override fun onAdExposed() {
        }

        override fun onAdClosed() {
        }

        override fun onAdDestroyed() {
        }
    }
    /**
     * Last heartbeat received. onCreate seeds it from ControlHeartbeatHelper so the screen shows a
     * known state before the first bus event.
     */
    private var model: ControlHeartbeatModel? = null
    /**
     * Local playback position in milliseconds, shown by playControlFragment. Heartbeats overwrite
     * it, while seek steps and the progress tick change it between heartbeats.
     */
    var curPosition: Long = 0
        private set
    var curDuration: Long = 0
        private set
    private lateinit var handler: PlayControlActivityHandler
    /**
     * True while a seek step is pending or a long press is held. It blocks heartbeat and tick
     * updates of curPosition.
     */
    private var isChangingProgress = false
    // 在快进和快退后需要短时间内不接收控制心跳，已保证UI稳定。
    private var mIgnoreHeartbeat = false
    private lateinit var volumeControlFragment: VolumeControlFragment
    private lateinit var playControlFragment: PlayControlFragment
    private lateinit var playControlLayout: RelativeLayout
    private lateinit var adGdt: ViewGroup
    private lateinit var adClose: RelativeLayout
    private lateinit var mAdLayout: ViewGroup
    private var currentAd: BaseNativeAd? = null
    private var mNativeExpressADView: NativeExpressADView? = null
    private var isResume: Boolean = false
    private lateinit var controlBoard: LinearLayout
    private lateinit var buttonStop: TextView
    private lateinit var navigator: TextView

    /**
     * Message codes for PlayControlActivityHandler. Each must stay distinct because handleMessage
     * dispatches on what alone.
     */
    private val MSG_FF = 17
    private val MSG_FR = 18
    private val MSG_VOLUME_DOWN = 19
    private val MSG_VOLUME_UP = 20
    private val MSG_LONG_FF = 21
    private val MSG_LONG_FR = 22
    private val MSG_CHANGE_PROGRESS = 23
    private val WHAT_IGNORE_HEARTBEAT = 24

    /**
     * Duration in milliseconds of both transitions in updateDpadControlBoard.
     */
    val CONTROL_BAR_ANIM_INTERVAL = 800L

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            // Logs the event and opens the pay page.
            R.id.ad_close_layout -> {
                Analytics.onEvent(this, "CLOSE_AD_PLAY_CONTROL_CLICK")
                RouterUtils.PageRouter.openPage("/page/pay", this)
            }
            // Forwards the click to the current ad only when the ad reports itself valid.
            R.id.ad_native_large_container -> {
                currentAd?.apply {
                        if (isValid()) {
                            Analytics.onEvent(this@PlayControlActivity, "play_control_ad_click")
                            onClicked(this@PlayControlActivity, v)
                        }
                    }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).transparentStatusBar().init()
        setContentView(R.layout.activity_play_control)
        model = ControlHeartbeatHelper.instance.getControlHeartbeatModel()
        handler = PlayControlActivityHandler(this)
        // Both fragments come from the inflated layout, and the casts throw if these ids hold
        // other fragment types.
        volumeControlFragment = supportFragmentManager.findFragmentById(R.id.volume_control_fragment) as VolumeControlFragment
        playControlFragment = supportFragmentManager.findFragmentById(R.id.play_control_fragment) as PlayControlFragment
        playControlLayout = findViewById(R.id.play_control_layout)
        adGdt = findViewById(R.id.control_ad_gdt)
        adClose = findViewById(R.id.ad_close_layout)
        mAdLayout = findViewById(R.id.control_ad_layout)
        controlBoard = findViewById(R.id.aaaa)
        buttonStop = controlBoard.findViewById(R.id.button_stop)
        navigator = controlBoard.findViewById(R.id.navigator)
        adClose.setOnClickListener(this)
        adLoader.load(this,"play_control_ad_tp", -1)
        // Express ads are shown in their own view, while CSJAd uses the banner-like layout. In
        // both cases the board is zoomed in to make room.
        adLoader.attach(adGdt, object : AdCallbacks.AdListener {
            override fun onAdEmpty() {

            }

            override fun onAdLoaded(ad: BaseNativeAd?) {
                if (ad is CSJNativeExpressAd) {
                    adLoader.showAd(adGdt)
                    updateDpadControlBoard(true)
                }
                if (ad is CSJAd) {
                    Logger.log("")
                    adLoader.showAd(adGdt, R.layout.ad_native_like_banner)
                    updateDpadControlBoard(true)
                }
            }
        })
        // Must stay last, because the heartbeat handler uses every lateinit view and fragment
        // bound above.
        model?.apply { onControlHeartbeatModelArrived(this) }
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
        isResume = true
        // Heartbeats are only received while the activity is resumed; onPause unregisters it.
        SharedHolder.getInstance().register(this)
    }

    override fun onPause() {
        super.onPause()
        isResume = false
        currentAd?.advance()
        SharedHolder.getInstance().unregister(this)
        // Clears every pending step, including the repeating progress tick and any held volume or
        // long-seek loop. The tick restarts with the next heartbeat after resume.
        handler.removeCallbacksAndMessages(null)
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    @Subscribe
    fun onControlHeartbeatModelArrived(model: ControlHeartbeatModel) {
        this.model = model
        // A stopped or not-yet-started player closes the page.
        if (model.status == PlayingStatus.STOPPED || model.status == PlayingStatus.INIT) {
            finish()
        }
        volumeControlFragment.updateModel(model)
        // The heartbeat position is dropped while a seek is in progress or the ignore window is
        // open, so a device position from before the seek cannot undo a local jump.
        if (!isChangingProgress && !mIgnoreHeartbeat) {
            curPosition = model.position
            curDuration = model.duration
            playControlFragment.updateProgress()
        }
        // Each heartbeat restarts the one-second tick, so the local clock counts on from the fresh
        // position. For example, a heartbeat at 10000 ms is shown as 11000 ms one second later if
        // no new heartbeat arrives.
        handler.removeMessages(MSG_CHANGE_PROGRESS)
        handler.sendEmptyMessageDelayed(MSG_CHANGE_PROGRESS, 1000L)
        // A zero duration hides the progress area and the ad. Checking the current visibility
        // keeps the transition from rerunning on every heartbeat.
        if (curDuration > 0) {
            if (playControlLayout.visibility == View.GONE) {
                playControlLayout.visibility = View.VISIBLE
                updateDpadControlBoard(true)
            }
        } else {
            if (playControlLayout.visibility == View.VISIBLE) {
                playControlLayout.visibility = View.GONE
                updateDpadControlBoard(false)
            }
        }
    }

    /**
     * True slides the ad area up from the bottom and scales the stop and navigator buttons to 85%.
     * False hides the ad area and restores the buttons to full size.
     */
    fun updateDpadControlBoard(isZoomin: Boolean) {
        if (isZoomin) {
            val transitionSet = TransitionSet()
            transitionSet.addTransition(Slide(Gravity.BOTTOM).addTarget(mAdLayout))
            transitionSet.addTransition(Scale(0.85f).addTarget(buttonStop))
            transitionSet.addTransition(Scale(0.85f).addTarget(navigator))
            transitionSet.addTransition(Fade())
            transitionSet.addTransition(ChangeBounds())
            transitionSet.setDuration(CONTROL_BAR_ANIM_INTERVAL)
            // Must be called before the view changes below, so the transition records the start
            // state and animates to the new one.
            TransitionManager.beginDelayedTransition(controlBoard, transitionSet)
            mAdLayout.visibility = View.VISIBLE
            buttonStop.scaleX = 0.85f
            buttonStop.scaleY = 0.85f
            navigator.scaleX = 0.85f
            navigator.scaleY = 0.85f
        } else {
            val transitionSet = TransitionSet()
            transitionSet.addTransition(Slide().addTarget(mAdLayout))
            transitionSet.addTransition(Scale(1f).addTarget(buttonStop))
            transitionSet.addTransition(Scale(1f).addTarget(navigator))
            transitionSet.addTransition(Fade())
            transitionSet.addTransition(ChangeBounds())
            transitionSet.setDuration(CONTROL_BAR_ANIM_INTERVAL)
            TransitionManager.beginDelayedTransition(controlBoard, transitionSet)
            mAdLayout.visibility = View.GONE
            buttonStop.scaleX = 1f
            buttonStop.scaleY = 1f
            navigator.scaleX = 1f
            navigator.scaleY = 1f
        }
    }

    /**
     * Drops queued steps so no further message is handled for this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        if (mNativeExpressADView != null) {
            mNativeExpressADView = null
        }
    }

    /**
     * Rapid taps collapse into one step: each tap cancels the pending MSG_FF and reposts it 100 ms
     * later, so two taps 50 ms apart give a single 30 s jump. Each tap also restarts the
     * three-second heartbeat ignore window.
     */
    fun ff() {
        if (curDuration > 0) {
            isChangingProgress = true
            handler.removeMessages(MSG_FF)
            handler.sendEmptyMessageDelayed(MSG_FF, 100)
            mIgnoreHeartbeat = true
            handler.removeMessages(WHAT_IGNORE_HEARTBEAT)
            handler.sendEmptyMessageDelayed(WHAT_IGNORE_HEARTBEAT, 3000)
        } else {
            Toast.makeText(this, getString(R.string.not_support_progress), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Mirrors ff, giving one 30 s step back per burst of taps, clamped at zero by the handler.
     */
    fun fr() {
        if (curDuration > 0) {
            isChangingProgress = true
            handler.removeMessages(MSG_FR)
            handler.sendEmptyMessageDelayed(MSG_FR, 100)
            mIgnoreHeartbeat = true
            handler.removeMessages(WHAT_IGNORE_HEARTBEAT)
            handler.sendEmptyMessageDelayed(WHAT_IGNORE_HEARTBEAT, 3000)
        } else {
            Toast.makeText(this, getString(R.string.not_support_progress), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts the repeating one-second step loop. The seek is sent only when stoplongff runs, and
     * until then isChangingProgress blocks heartbeat updates.
     */
    fun longff() {
        if (curDuration > 0) {
            isChangingProgress = true
            handler.sendEmptyMessageDelayed(MSG_LONG_FF, 100)
        } else {
            Toast.makeText(this, getString(R.string.not_support_progress), Toast.LENGTH_SHORT).show()
        }
    }

    fun longfr() {
        if (curDuration > 0) {
            isChangingProgress = true
            handler.sendEmptyMessageDelayed(MSG_LONG_FR, 100)
        } else {
            Toast.makeText(this, getString(R.string.not_support_progress), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends one seek to the position reached during the hold. It then opens the three-second
     * ignore window, so heartbeats that may predate the seek are skipped.
     */
    fun stoplongff() {
        if (curDuration > 0) {
            CastManager.DeviceManager.getInstance().player.seek(curPosition)
            handler.removeMessages(MSG_LONG_FF)
            isChangingProgress = false
            mIgnoreHeartbeat = true
            handler.removeMessages(WHAT_IGNORE_HEARTBEAT)
            handler.sendEmptyMessageDelayed(WHAT_IGNORE_HEARTBEAT, 3000)
        }
    }

    /**
     * Same as stoplongff, but for the rewind loop.
     */
    fun stoplongfr() {
        if (curDuration > 0) {
            CastManager.DeviceManager.getInstance().player.seek(curPosition)
            handler.removeMessages(MSG_LONG_FR)
            isChangingProgress = false
            mIgnoreHeartbeat = true
            handler.removeMessages(WHAT_IGNORE_HEARTBEAT)
            handler.sendEmptyMessageDelayed(WHAT_IGNORE_HEARTBEAT, 3000)
        }
    }

    /**
     * Posts the step at once; the handler reposts it every 500 ms until stopVolumeDown removes it.
     */
    internal fun volumeDown() {
        handler.sendEmptyMessage(MSG_VOLUME_DOWN)
    }

    internal fun volumeUp() {
        handler.sendEmptyMessage(MSG_VOLUME_UP)
    }

    internal fun stopVolumeDown() {
        handler.removeMessages(MSG_VOLUME_DOWN)
    }

    internal fun stopVolumeUp() {
        handler.removeMessages(MSG_VOLUME_UP)
    }

    /**
     * Replaces the exit animation with a slide-out for every finish, including one triggered by a
     * heartbeat.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.slide_out_from_bottom2)
    }

    /**
     * reference.get() can return null, and in that case the message is dropped without touching
     * the activity.
     */
    class PlayControlActivityHandler(activity: PlayControlActivity) : WeakHandler<PlayControlActivity>(activity) {

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg == null || reference.get() == null) {
                return
            }
            val activity = reference.get()!!
            when {
                // For example, at 590000 of 600000 ms a step gives 620000, which is clamped to
                // 600000 before seeking.
                msg.what == activity.MSG_FF -> {
                    activity.curPosition = activity.curPosition + 30 * 1000
                    if (activity.curPosition >= activity.curDuration) {
                        activity.curPosition = activity.curDuration
                    }
                    activity.playControlFragment.updateProgress()
                    CastManager.DeviceManager.getInstance().player.seek(activity.curPosition)
                    activity.isChangingProgress = false
                }
                msg.what == activity.MSG_FR -> {
                    // For example, at 20000 ms a step gives -10000, which is clamped to 0.
                    activity.curPosition = activity.curPosition - 30 * 1000
                    if (activity.curPosition <= 0) {
                        activity.curPosition = 0
                    }
                    activity.playControlFragment.updateProgress()
                    CastManager.DeviceManager.getInstance().player.seek(activity.curPosition)
                    activity.isChangingProgress = false
                }
                msg.what == activity.MSG_VOLUME_UP -> {
                    CastManager.DeviceManager.getInstance().player.play()
                    sendEmptyMessageDelayed(activity.MSG_VOLUME_UP, 500)
                }
                msg.what == activity.MSG_VOLUME_DOWN -> {
                    CastManager.DeviceManager.getInstance().player.pause()
                    sendEmptyMessageDelayed(activity.MSG_VOLUME_DOWN, 500)
                }
                // Holding moves the bar 1 s every 500 ms, which is 2 s of media per real second.
                // No seek is sent until the press ends.
                msg.what == activity.MSG_LONG_FF -> {
                    activity.curPosition = activity.curPosition + 1 * 1000
                    if (activity.curPosition >= activity.curDuration) {
                        activity.curPosition = activity.curDuration
                    }
                    activity.playControlFragment.updateProgress()
                    sendEmptyMessageDelayed(activity.MSG_LONG_FF, 500)
                }
                msg.what == activity.MSG_LONG_FR -> {
                    activity.curPosition = activity.curPosition - 1 * 1000
                    if (activity.curPosition <= 0) {
                        activity.curPosition = 0
                    }
                    activity.playControlFragment.updateProgress()
                    sendEmptyMessageDelayed(activity.MSG_LONG_FR, 500)
                }
                // Extrapolates the position between heartbeats, but only while the device reports
                // PLAYING and no seek or ignore window is active. It reposts itself, so it keeps
                // running until the queue is cleared.
                msg.what == activity.MSG_CHANGE_PROGRESS -> {
                    if (CastManager.DeviceManager.getInstance().player.status == PlayingStatus.PLAYING
                            && !activity.isChangingProgress
                            && !activity.mIgnoreHeartbeat) {
                        activity.curPosition = activity.curPosition + 1000
                        activity.playControlFragment.updateProgress()
                    }
                    sendEmptyMessageDelayed(activity.MSG_CHANGE_PROGRESS, 1000)
                }
                // Ends the window opened by ff, fr or a long-seek stop. A later tap reposts the
                // message, so taps at 0 s and 2 s end the window at 5 s.
                msg.what == activity.WHAT_IGNORE_HEARTBEAT -> activity.mIgnoreHeartbeat = false
            }
        }
    }
}
