/*
 * Shows a share sheet, routed at /page/share, whose four platform buttons slide up when it opens
 * and share a web page through the Umeng share API. ARouter fills the share fields from the
 * launching intent; any field the intent does not fill keeps its ConfigClient default. A tap on a
 * platform reports the share, then shares with this activity as the UMShareListener, and its
 * callbacks log events and close the sheet. Cancel and back first slide the buttons down and
 * finish when that animation ends. The companion object builds a signed bookmark share page from
 * the server before any sheet is opened.
 */
package com.torvizo.wkcast.share

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.torvizo.wkcast.R
import com.torvizo.wkcast.activity.BaseActivity
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.config.ConfigClient
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler
import com.torvizo.wkcast.util.ChannelUtil
import com.torvizo.wkcast.util.DimensionUtils
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Route(path = "/page/share")
class ShareActivity : BaseActivity(), View.OnClickListener, UMShareListener {
    companion object {

        const val SHARE_URL = "shareUrl"
        const val SHARE_TITLE = "shareTitle"
        const val SHARE_MSG = "shareMsg"
        const val SHARE_ICON = "shareImg"
        const val FROM_PAGE = "fromPage"
        const val FROM_TYPE = "fromType"

        /**
         * Values for the fromType extra, which is passed as it stands to
         * ShareReporter.reportShare.
         */
        const val FROM_TYPE_NORMAL = 1
        const val FROM_TYPE_GUIDE = 2
        const val FROM_TYPE_CAST_SUCCESS = 3

        /**
         * Toasts right away, posts the bookmark list with empty icon, message and title, then
         * opens the share page for the returned sign; the JSONException comes from JSONObject.put.
         */
        @Throws(JSONException::class)
        fun createSharePage(activity: Activity?, markbookArray: JSONArray) {
            if (activity == null) {
                return
            }
            Toast.makeText(activity, activity.getString(R.string.get_share_page), Toast.LENGTH_SHORT).show()
            val param = JSONObject()
            param.put("list", markbookArray)
            param.put("shareIcon", "")
            param.put("shareMsg", "")
            param.put("shareTitle", "")
            ApiClient.requestShareSign(param, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                    // Only a non-empty data.sign leads on to sharing; a missing data object or an
                    // empty sign falls through to the failure toast.
                    response?.optJSONObject("data")?.let {
                        val sign = it.optString("sign")
                        if (!TextUtils.isEmpty(sign)) {
                            shareSignedPage(sign, activity)
                            return
                        }
                    }
                    Toast.makeText(activity, activity.getString(R.string.get_share_page_failed), Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(statusCode: Int, headers: Array<out Header>?, res: String?, t: Throwable?) {
                    Toast.makeText(activity, activity.getString(R.string.get_share_page_failed), Toast.LENGTH_SHORT).show()
                }

                // An array response does not carry a sign, so it is treated as a failure like the
                // onFailure case.
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
                    Toast.makeText(activity, activity.getString(R.string.get_share_page_failed), Toast.LENGTH_SHORT).show()
                }
            })
        }

        /**
         * The page URL is the configured bookmark URL with the sign appended directly, so the
         * configured value must end exactly where the sign belongs.
         */
        private fun shareSignedPage(sign: String, activity: Activity?) {
            if (activity == null) {
                return
            }
            ShareHelper.openSharePage(activity, ConfigClient.shareBookmarkUrl.value() + sign, ConfigClient.shareBookmarkTitle.value(),
                    ConfigClient.shareBookmarkMsg.value(), ConfigClient.shareBookmarkIcon.value(), activity.getString(R.string.mybookmarks))
        }

    }

    /**
     * These defaults are read when the activity is constructed, and ARouter.inject in onCreate
     * overwrites only the fields the intent supplies.
     */
    @Autowired
    @JvmField
    var shareUrl: String = ConfigClient.shareUrl.value()
    @Autowired
    @JvmField
    var shareTitle: String = ConfigClient.shareTitle.value()
    @Autowired
    @JvmField
    var shareMsg: String = ConfigClient.shareMsg.value()
    @Autowired
    @JvmField
    var shareImg: String = ConfigClient.shareIcon.value()
    /**
     * Sent with the share_page_show event.
     */
    @Autowired
    @JvmField
    var fromPage = ""
    /**
     * Stays 0 when the intent omits it, which matches none of the FROM_TYPE constants.
     */
    @Autowired
    @JvmField
    var fromType: Int = 0

    /**
     * Assigned in onCreate before startAnim runs; both animations move these four views.
     */
    private lateinit var weixinItem: RelativeLayout
    private lateinit var circleItem: RelativeLayout
    private lateinit var sinaItem: RelativeLayout
    private lateinit var qqItem: RelativeLayout

    /**
     * onStart and onResult only log events; the sheet is not closed here.
     */
    override fun onStart(platform: SHARE_MEDIA?) {
        Analytics.onEvent(this, "share_start")
    }

    override fun onResult(platform: SHARE_MEDIA?) {
        Analytics.onEvent(this, "share_result")
    }

    /**
     * The sheet finishes before the toast; the toast uses this activity as its context even though
     * it is finishing.
     */
    override fun onCancel(platform: SHARE_MEDIA?) {
        Analytics.onEvent(this, "share_cancel")
        finish()
        Toast.makeText(this, getString(R.string.cancel_share), Toast.LENGTH_SHORT).show()
    }

    /**
     * Logs the throwable's message, or an empty string when there is none, then hands the error to
     * ShareHelper.
     */
    override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
        Analytics.onEvent(this, "share_error", if (t != null) t.message else "")
        finish()
        ShareHelper.handleShareError(t, this)
    }

    /**
     * Each platform button reports the share, calls shareToPlatform with the injected fields, then
     * logs a platform-specific event.
     */
    override fun onClick(v: View?) {
        if (null == v) {
            return
        }
        when (v.id) {
            R.id.qq_item -> {
                ShareReporter.reportShare(this@ShareActivity, fromType)
                shareToPlatform(this, SHARE_MEDIA.QQ, shareUrl, shareTitle, shareImg, shareMsg, this)
                Analytics.onEvent(this, "share_to_qq")
            }
            R.id.weixin_item -> {
                ShareReporter.reportShare(this@ShareActivity, fromType)
                shareToPlatform(this, SHARE_MEDIA.WEIXIN, shareUrl, shareTitle, shareImg, shareMsg, this)
                Analytics.onEvent(this, "share_to_weixin")
            }
            R.id.circle_item -> {
                ShareReporter.reportShare(this@ShareActivity, fromType)
                shareToPlatform(this, SHARE_MEDIA.WEIXIN_CIRCLE, shareUrl, shareTitle, shareImg, shareMsg, this)
                Analytics.onEvent(this, "share_to_circle")
            }
            R.id.sina_item -> {
                ShareReporter.reportShare(this@ShareActivity, fromType)
                shareToPlatform(this, SHARE_MEDIA.SINA, shareUrl, shareTitle, shareImg, shareMsg, this)
                Analytics.onEvent(this, "share_to_sina")
            }
            // Cancel does not finish at once; stopAnim finishes the activity when its slide-down
            // ends.
            R.id.btn_cancel -> {
                stopAnim()
            }
        }
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the fields are read; it replaces the config defaults with the intent's
        // extras.
        ARouter.getInstance().inject(this)
        setContentView(R.layout.activity_share)

        weixinItem = findViewById(R.id.weixin_item)
        circleItem = findViewById(R.id.circle_item)
        sinaItem = findViewById(R.id.sina_item)
        qqItem = findViewById(R.id.qq_item)
        weixinItem.setOnClickListener(this)
        circleItem.setOnClickListener(this)
        sinaItem.setOnClickListener(this)
        qqItem.setOnClickListener(this)
        findViewById<View>(R.id.btn_cancel).setOnClickListener(this)

        Analytics.onEvent(this, "share_page_show", fromPage)
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so its string is mapped
        // to a localized weekday name; any other value would be shown as the number itself.
        val cal = Calendar.getInstance()
        val day = cal.get(Calendar.DAY_OF_WEEK).toString()
        var week = day
        when (day) {
            "1" -> week = getString(R.string.sunday)
            "2" -> week = getString(R.string.monday)
            "3" -> week = getString(R.string.tuesday)
            "4" -> week = getString(R.string.wednesday)
            "5" -> week = getString(R.string.thursday)
            "6" -> week = getString(R.string.friday)
            "7" -> week = getString(R.string.saturday)
        }
        // Calendar.MONTH is zero-based, so January (0) is shown as 1 followed by a slash and the
        // year.
        findViewById<TextView>(R.id.year).text = (cal.get(Calendar.MONTH) + 1).toString() + "/" + cal.get(Calendar.YEAR).toString()
        findViewById<TextView>(R.id.day).text = cal.get(Calendar.DAY_OF_MONTH).toString()
        findViewById<TextView>(R.id.week).text = week
        // Called after the views are assigned, because startAnim reads all four lateinit fields.
        startAnim()
    }

    /**
     * Moves every button 157 dp down from its place in the layout, undoing the upward slide of
     * startAnim.
     */
    private fun stopAnim() {

        val aSet = AnimatorSet()
        val animator0 = ObjectAnimator.ofFloat(weixinItem, "TranslationY", DimensionUtils.dp2px(this, 157F).toFloat())
        val animator1 = ObjectAnimator.ofFloat(circleItem, "TranslationY", DimensionUtils.dp2px(this, 157F).toFloat())
        val animator2 = ObjectAnimator.ofFloat(sinaItem, "TranslationY", DimensionUtils.dp2px(this, 157F).toFloat())
        val animator3 = ObjectAnimator.ofFloat(qqItem, "TranslationY", DimensionUtils.dp2px(this, 157F).toFloat())

        // Durations run the reverse of startAnim, so the qq button (500 ms) settles first and
        // weixin (800 ms) settles last.
        animator0.duration = 800
        animator1.duration = 700
        animator2.duration = 600
        animator3.duration = 500

        animator0.interpolator = AnticipateOvershootInterpolator()
        animator1.interpolator = AnticipateOvershootInterpolator()
        animator2.interpolator = AnticipateOvershootInterpolator()
        animator3.interpolator = AnticipateOvershootInterpolator()
        // The set ends when its longest child ends, so finish runs about 800 ms after cancel or
        // back.
        aSet.playTogether(animator0, animator1, animator2, animator3)
        aSet.start()
        // The listener is added after start(); the end callback still comes once the animation
        // finishes on a later frame.
        aSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                finish()
            }
        })
    }

    /**
     * Places each button 100 dp below its layout position, then animates it to 157 dp above that
     * position, which is a rise of 257 dp.
     */
    private fun startAnim() {
        val aSet = AnimatorSet()

        // These start offsets are set before the animators are built, so each ObjectAnimator
        // begins from 100 dp and not from 0.
        weixinItem.translationY = DimensionUtils.dp2px(this, 100F).toFloat()
        circleItem.translationY = DimensionUtils.dp2px(this, 100F).toFloat()
        sinaItem.translationY = DimensionUtils.dp2px(this, 100F).toFloat()
        qqItem.translationY = DimensionUtils.dp2px(this, 100F).toFloat()

        val animator0 = ObjectAnimator.ofFloat(weixinItem, "TranslationY", -DimensionUtils.dp2px(this, 157F).toFloat())
        val animator1 = ObjectAnimator.ofFloat(circleItem, "TranslationY", -DimensionUtils.dp2px(this, 157F).toFloat())
        val animator2 = ObjectAnimator.ofFloat(sinaItem, "TranslationY", -DimensionUtils.dp2px(this, 157F).toFloat())
        val animator3 = ObjectAnimator.ofFloat(qqItem, "TranslationY", -DimensionUtils.dp2px(this, 157F).toFloat())

        // Staggered durations make weixin arrive first (500 ms) and qq last (800 ms);
        // AnticipateOvershootInterpolator dips back before it moves and overshoots before it
        // settles.
        animator0.duration = 500
        animator1.duration = 600
        animator2.duration = 700
        animator3.duration = 800

        animator0.interpolator = AnticipateOvershootInterpolator()
        animator1.interpolator = AnticipateOvershootInterpolator()
        animator2.interpolator = AnticipateOvershootInterpolator()
        animator3.interpolator = AnticipateOvershootInterpolator()
        aSet.playTogether(animator0, animator1, animator2, animator3)
        aSet.start()
    }

    /**
     * Back plays the slide-down instead of closing at once; finish follows when the animation
     * ends.
     */
    override fun onBackPressed() {
        stopAnim()
    }

    /**
     * A 0, 0 transition turns off the window animation, so the slide-down is the only exit effect
     * shown.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Finishes whenever the sheet loses the foreground, including when a share target app opens
     * over it.
     */
    override fun onPause() {
        super.onPause()
        finish()
    }

    /**
     * Forwards results to UMShareAPI, which needs them to complete shares that returned through an
     * activity result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * If shareWebPage throws, the share is not retried; the catch only calls UMConfigure.init with
     * the app's channel from ChannelUtil.
     */
    private fun shareToPlatform(activity: Activity, plat: SHARE_MEDIA, url: String, title: String?, icon: String?, msg: String?, listener: UMShareListener) {
        try {
            ShareHelper.shareWebPage(activity, plat, url, title, icon, msg, listener)
        } catch (e: Exception) {
            val channel = ChannelUtil.getChannel(applicationContext)
            UMConfigure.init(applicationContext, "YOUR_UMENG_APP_KEY", channel, UMConfigure.DEVICE_TYPE_PHONE, "")
        }
    }
}
