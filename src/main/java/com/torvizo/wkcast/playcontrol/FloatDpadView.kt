/*
 * Shows a draggable control ball in an application-level window while playback is playing or
 * paused, and hides it for any other status. One shared instance holds the latest context weakly
 * and builds the ball lazily. show() reads the screen size and a saved or default offset from
 * shared preferences before adding the view. Dragging moves the window with the finger; on release
 * the ball slides to a side and the final x and y are persisted, and a release with little travel
 * also opens the play-control activity. showFloatView registers for heartbeat events on the shared
 * bus and dismissFloatView unregisters.
 */
package com.torvizo.wkcast.playcontrol

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import com.squareup.otto.Subscribe
import com.torvizo.wkcast.R
import com.torvizo.wkcast.device.PlayingStatus
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.util.DimensionUtils
import java.lang.ref.WeakReference

/**
 * The private constructor means instances come only from getInstance, so the ball, its window
 * params and its drag state are shared by all callers.
 */
class FloatDpadView private constructor(context: Context) {

	companion object {
		/**
		 * Ball width in dp; dp2px turns it into pixels for the default position and the slide
		 * targets.
		 */
		val BALL_WIDTH = 66f
		/**
		 * DY and DX are dp amounts subtracted from the centred default y and x.
		 */
		private val DY = 60f
		private val DX = 10f

		private var instance: FloatDpadView? = null

		/**
		 * The instance is created once under the class lock, and each call replaces the weak
		 * context with the caller's. Later show, dismiss and touch handling therefore use the most
		 * recent context, and they return early once it has been collected.
		 */
		fun getInstance(context: Context): FloatDpadView {
			synchronized(FloatDpadView::class.java) {
				if (instance == null) {
					instance = FloatDpadView(context)
				}
				instance!!.weakContext = WeakReference(context)
				return instance as FloatDpadView
			}
		}
	}

	// 构造方法
	private var weakContext: WeakReference<Context> = WeakReference(context)
	/**
	 * The ball is held weakly; getControlBall builds a new one if it has been collected.
	 */
	private var weakFloatView: WeakReference<ControlBall?> = WeakReference(null)

	// 定义浮动窗口布局
	private lateinit var windowManagerFloatParams: WindowManager.LayoutParams
	// 是否已经显示
	private var floatViewShowing = false
	// 位置更新
	private var floatViewLocationY = 0
	/**
	 * Window offsets captured at ACTION_DOWN; each drag delta is added to them.
	 */
	private var floatViewLocationX = 0

	// 按下时的触点坐标
	private var mActionDownY = 0
	/**
	 * Raw touch coordinates at ACTION_DOWN, used for the drag deltas and the tap test.
	 */
	private var mActionDownX = 0

	// 屏幕高度、宽度
	private var mScreenWidth = 0
	/**
	 * Refreshed on every show(); while they are zero, the default saved position is 0.
	 */
	private var mScreenHeight = 0

	// 点击事件
	private var listener: OnFloatDpadViewClickListener? =
		null

	// 是否正在做动画移动到屏幕侧边
	private var isMovingToSide = false
	// 是否需要向右移动
	private var isShouldSlideToRight = true

	// 存储偏移量
	private val savedLocationY: Int
		get() {
			val context = weakContext.get()
			return if (context != null) {
				// Default y is half the screen height minus half the ball minus DY. For example,
				// 1920 − 99 − 180 at density 3 gives 960 − 99 − 180 = 681. A stored "Y" value
				// takes precedence.
				val defaultValue =
					if (mScreenHeight > 0) mScreenHeight / 2 - DimensionUtils.dp2px(
						context,
						BALL_WIDTH
					) / 2 - DimensionUtils.dp2px(context, DY) else 0

				val sharedPreferences =
					context.getSharedPreferences("FloatViewParams", Context.MODE_PRIVATE)
				sharedPreferences.getInt("Y", defaultValue)
			} else {
				0
			}
		}

	private fun saveLocationY(y: Int) {
		val context = weakContext.get() ?: return
		val sharedPreferences =
			context.getSharedPreferences("FloatViewParams", Context.MODE_PRIVATE)
		// apply() writes asynchronously, so the value may not be on disk when this returns.
		sharedPreferences.edit().putInt("Y", y).apply()
	}

	private val savedLocationX: Int
		get() {
			val context = weakContext.get()
			return if (context != null) {
				// Same rule as y but with the width and DX, e.g. 540 − 99 − 30 = 411 for a 1080 px
				// wide screen at density 3.
				val defaultValue =
					if (mScreenWidth > 0) mScreenWidth / 2 - DimensionUtils.dp2px(
						context,
						BALL_WIDTH
					) / 2 - DimensionUtils.dp2px(context, DX) else 0

				val sharedPreferences =
					context.getSharedPreferences("FloatViewParams", Context.MODE_PRIVATE)
				sharedPreferences.getInt("X", defaultValue)
			} else {
				0
			}
		}

	private fun saveLocationX(x: Int) {
		val context = weakContext.get() ?: return
		val sharedPreferences =
			context.getSharedPreferences("FloatViewParams", Context.MODE_PRIVATE)
		sharedPreferences.edit().putInt("X", x).apply()
	}

	// 设置float view
	@SuppressLint("InflateParams", "ClickableViewAccessibility")
	private fun getControlBall(context: Context): ControlBall {
		// A live ball is reused; a new one is initialised and given the touch listener exactly
		// once.
		var floatView = weakFloatView.get()
		if (floatView == null) {
			floatView = ControlBall(context)
			floatView.initBall()
			floatView.setOnTouchListener(onTouchListener)
			weakFloatView = WeakReference(floatView)
		}
		return floatView
	}

	// 展示悬浮球
	@SuppressLint("RtlHardcoded")
	fun showFloatView() {
		val model = ControlHeartbeatHelper.instance.getControlHeartbeatModel()
		// The ball appears only if the last heartbeat says playing or paused, but registration
		// below happens either way so later heartbeats can show it.
		if (model?.status == PlayingStatus.PLAYING || model?.status == PlayingStatus.PAUSED) {
			show()
		}
		try {
			// Any exception from the bus is swallowed.
			SharedHolder.getInstance().register(this)
		} catch (ignore: Exception) {

		}
	}

	fun dismissFloatView() {
		dismiss()
		try {
			SharedHolder.getInstance().unregister(this)
		} catch (ignore: Exception) {

		}
	}

	fun dismiss() {
		val context = weakContext.get() ?: return
		// The showing flag is cleared even when removeView throws.
		if (floatViewShowing) {
			val mWindowManager =
				context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
			try {
				// If the ball was collected this builds a fresh one that was never added, and
				// removeView fails into the ignored catch.
				val floatView = getControlBall(context)
				floatView.beforeDismiss()
				mWindowManager.removeView(floatView)
			} catch (ignore: Exception) {
			}
			floatViewShowing = false
		}
	}

	fun show() {
		val context = weakContext.get() ?: return
		//获取WindowManager
		val mWindowManager =
			context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		//取得屏幕尺寸
		val mDisplay = mWindowManager.defaultDisplay
		mScreenWidth = mDisplay.width
		mScreenHeight = mWindowManager.defaultDisplay.height
		//窗体的布局样式
		windowManagerFloatParams = WindowManager.LayoutParams()
		//窗体大小随内容
		windowManagerFloatParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
		windowManagerFloatParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
		//设置窗体焦点及触摸：
		//FLAG_NOT_FOCUSABLE(不能获得按键输入焦点)
		//FLAG_NOT_TOUCH_MODAL(窗体外的触屏事件传给后面的窗口)
		windowManagerFloatParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
		//设置透明
		windowManagerFloatParams.format = PixelFormat.TRANSLUCENT
		//设置窗体显示类型
		windowManagerFloatParams.type = WindowManager.LayoutParams.TYPE_APPLICATION
		//悬浮窗口刚显示的位置
		windowManagerFloatParams.y = savedLocationY
		windowManagerFloatParams.x = savedLocationX
		//创建悬浮球并显示
		if (!floatViewShowing) {
			try {
				val floatView = getControlBall(context)
				floatView.beforeShow()
				mWindowManager.addView(floatView, windowManagerFloatParams)
				floatViewShowing = true
			} catch (ignore: Exception) {
			}
		}
	}

	fun setOnFloatDpadViewClickListener(listener: OnFloatDpadViewClickListener) {
		this.listener = listener
	}

	/**
	 * The external listener is notified first, then the play-control activity opens.
	 */
	private val onClickListener = View.OnClickListener {
		listener?.onClick()
		val context = weakContext.get() ?: return@OnClickListener
		openPlayControl(context)
	}

	fun openPlayControl(context: Context?) {
		if (context == null) {
			return
		}
		val intent = Intent(context, PlayControlActivity::class.java)
		context.startActivity(intent)
		if (context is Activity) {
			// The slide-in transition applies only when the context is an Activity.
			context.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.anim_no)
		}
	}

	fun spreadFloatView() {
		if (weakContext.get() != null) {
			openPlayControl(weakContext.get())
		}
	}

	// 触控判断
	@SuppressLint("ObsoleteSdkInt")
	private val onTouchListener = object : View.OnTouchListener {
		override fun onTouch(v: View, event: MotionEvent): Boolean {
			val context = weakContext.get() ?: return false
			val floatView = weakFloatView.get() ?: return false
			// Touches are ignored while the slide animation runs. The handler always returns
			// false.
			if (isMovingToSide) {
				return false
			}
			when (event.action) {
				MotionEvent.ACTION_DOWN -> {
					mActionDownY = event.rawY.toInt()
					mActionDownX = event.rawX.toInt()
					floatViewLocationY = windowManagerFloatParams.y
					floatViewLocationX = windowManagerFloatParams.x
				}
				MotionEvent.ACTION_MOVE -> {
					// Example: down at rawY 500 with window y 300, then a move to 560, gives a new
					// y of 300 + 60 = 360.
					val diffY = event.rawY.toInt() - mActionDownY // 当前浮动窗口距离父窗口的Y偏移量
					val diffX = event.rawX.toInt() - mActionDownX // 当前浮动窗口距离父窗口的X偏移量
					windowManagerFloatParams.y = floatViewLocationY + diffY
					windowManagerFloatParams.x = floatViewLocationX + diffX
					try {
						val mWindowManager =
							context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
						mWindowManager.updateViewLayout(floatView, windowManagerFloatParams)
					} catch (ignore: Exception) {
					}
				}
				// Every release snaps the ball to a side first; the tap test below runs
				// afterwards.
				MotionEvent.ACTION_UP -> {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// The side is picked by the sign of x, so an x of 0 slides right.
						isShouldSlideToRight = windowManagerFloatParams.x >= 0
						smoothMoveToSide()
					} else {
						// This branch jumps straight to plus or minus half the screen width and
						// saves the result at once.
						val left = windowManagerFloatParams.x
						if (left > 0) {
							// 向右移动
							windowManagerFloatParams.x = mScreenWidth / 2
						} else {
							// 向左移动
							windowManagerFloatParams.x = -(mScreenWidth / 2)
						}
						saveLocationY(windowManagerFloatParams.y)
						saveLocationX(windowManagerFloatParams.x)
						try {
							val mWindowManager =
								context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
							mWindowManager.updateViewLayout(floatView, windowManagerFloatParams)
						} catch (ignore: Exception) {
						}
					}
					// A release counts as a tap only when vertical and horizontal travel are
					// each under 3 px.
					if (Math.abs(mActionDownY - event.rawY) < 3 && Math.abs(mActionDownX - event.rawX) < 3) {
						onClickListener.onClick(v)
					}
				}
			}
			return false
		}
	}

	@SuppressLint("NewApi")
	private fun smoothMoveToSide() {
		// The flag stops a second slide from starting while one is already running.
		if (!isMovingToSide) {
			val context = weakContext.get() ?: return
			isMovingToSide = true
			val floatView = weakFloatView.get()
			// Edge target is half the width minus half the ball, e.g. 540 − 99 = 441 px, or −441
			// px for the left side.
			var destX =
				mScreenWidth / 2 - DimensionUtils.dp2px(context, BALL_WIDTH) / 2
			var otherDestX =
				-(mScreenWidth / 2) + DimensionUtils.dp2px(context, BALL_WIDTH) / 2
			if (!isShouldSlideToRight) {
				val temp = destX
				destX = otherDestX
				otherDestX = temp
			}
			// About 1.7 ms per pixel of travel: moving from x 100 to 441 takes 341 × 1.7 ≈ 579 ms.
			val duration = (Math.abs(windowManagerFloatParams.x - destX) * 1.7).toInt()
			val animator =
				ValueAnimator.ofInt(windowManagerFloatParams.x, destX)
			// Each animation frame writes the new x into the shared params and relayouts the
			// window.
			animator.addUpdateListener { animation ->
				val animatedValue = animation.animatedValue as Int
				windowManagerFloatParams.x = animatedValue
				try {
					val mWindowManager =
						context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
					mWindowManager.updateViewLayout(floatView, windowManagerFloatParams)
				} catch (ignore: Exception) {
				}
			}
			animator.addListener(object : Animator.AnimatorListener {
				override fun onAnimationStart(animation: Animator) {}
				// The position is persisted only when the animation ends, and then touches are
				// accepted again.
				override fun onAnimationEnd(animation: Animator) {
					saveLocationX(windowManagerFloatParams.x)
					saveLocationY(windowManagerFloatParams.y)
					isMovingToSide = false
				}

				override fun onAnimationCancel(animation: Animator) {}
				override fun onAnimationRepeat(animation: Animator) {}
			})
			animator.interpolator = DecelerateInterpolator(1.5f)
			animator.setDuration(duration.toLong()).start()
		}
	}

	/**
	 * Otto delivers ControlHeartbeatModel posts while this is registered. Playing or paused shows
	 * the ball; any other status dismisses it.
	 */
	@Subscribe
	fun onControlHeartbeatModelArrived(model: ControlHeartbeatModel) {
		when (model.status) {
			PlayingStatus.PLAYING -> show()
			PlayingStatus.PAUSED -> show()
			PlayingStatus.STOPPED -> dismiss()
			else -> dismiss()
		}
	}

	/**
	 * Called on a tap, before the play-control activity is opened.
	 */
	interface OnFloatDpadViewClickListener {
		fun onClick()
	}
}
