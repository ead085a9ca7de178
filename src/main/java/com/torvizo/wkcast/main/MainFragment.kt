/*
 * Builds the home screen from a JSON page description: the response to ApiClient.requestWebsite,
 * or the copy kept in shared preferences, is flattened by parseJsonObj into an ordered list of row
 * models that MainFragmentAdapter inflates and binds through one holder class per row type. The
 * rows are a banner, a website grid, live channels and titled video rows. Each holder stores the
 * clicked model in a slot view's tag and routes the click back to the fragment's onClick, which
 * picks the action by view id. refreshUI switches between loading, error and content views, and
 * the error view appears only while no page JSON is cached. On every resume the cached page is
 * parsed again, a floating ad is loaded into both float views, and showDialogByList offers at most
 * one dialog or ad.
 */
package com.torvizo.wkcast.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.torvizo.wkcast.R
import com.torvizo.wkcast.ad.AdCallbacks
import com.torvizo.wkcast.ad.BaseNativeAd
import com.torvizo.wkcast.ad.GeneralNativeExpress
import com.torvizo.wkcast.browser.BrowserActivity
import com.torvizo.wkcast.event.AdVisibilityEvent
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.event.model.LiveChangedEvent
import com.torvizo.wkcast.dbmodel.BannerListModel
import com.torvizo.wkcast.dbmodel.WebsiteDBHelper
import com.torvizo.wkcast.device.DeviceDialogFragment
import com.torvizo.wkcast.dialog.InterstitialAdHelper
import com.torvizo.wkcast.dialog.ScoreDialogHelper
import com.torvizo.wkcast.dialog.SecondInterstitialHelper
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.config.ConfigClient
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler
import com.torvizo.wkcast.live.LiveModel
import com.torvizo.wkcast.live.LivePlayHelper
import com.torvizo.wkcast.net.BaseModel
import com.torvizo.wkcast.net.LiveModelList
import com.torvizo.wkcast.net.NetModel
import com.torvizo.wkcast.net.NetModelList
import com.torvizo.wkcast.net.VideoLineModel
import com.torvizo.wkcast.net.VideoModel
import com.torvizo.wkcast.net.ViewType
import com.torvizo.wkcast.RouterUtils.PageRouter
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.util.Logger
import com.torvizo.wkcast.util.SharedPrefsHelper
import com.torvizo.wkcast.widget.AddPoint
import com.torvizo.wkcast.widget.BannerViewPager
import com.torvizo.wkcast.widget.EmptyRelativeLayout
import com.torvizo.wkcast.widget.WkImageFlipper
import com.torvizo.wkcast.widget.prlistview.PRListView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the one click listener for every item slot and button here; each binding sets
 * this@MainFragment as listener, so a new clickable id needs its own branch in onClick.
 */
class MainFragment : UmBaseFragment(), View.OnClickListener {

    private lateinit var mPRListView : PRListView
    private lateinit var mAdapter : MainFragmentAdapter
    /**
     * UISTATUS_DEFAULT, UISTATUS_LOADING and UISTATUS_ERROR are the only values refreshUI acts on;
     * any other value changes no view.
     */
    private var UISTATUS_DEFAULT = 0
    private val UISTATUS_LOADING = 1
    private val UISTATUS_ERROR = 2
    /**
     * Last page JSON: read from preferences in onCreateView and replaced by each response that
     * carries a data object. While it is non-null, failed or unusable responses leave the current
     * content on screen instead of the error page. parseJsonObj and the live-channel event rebuild
     * rows from it.
     */
    private var mJsonObj : JSONObject? = null
    private lateinit var mLoadingView : View
    private lateinit var mRefreshView: EmptyRelativeLayout
    private lateinit var rlHistory : RelativeLayout
    private lateinit var floatADView: ImageView
    private lateinit var floatADViewCopy: ImageView
    private lateinit var svMain: NestedScrollView
    /**
     * Set by the AdVisibilityEvent subscriber; while true, showDialogByList offers nothing.
     */
    private var dialogIsShowing: Boolean = false
    private lateinit var nativeExpressAd: GeneralNativeExpress
    /**
     * Row models in display order, cleared and refilled by each parseJsonObj. After the first
     * refreshData the adapter holds this same list object, so the refill is what the adapter shows
     * once notifyDataSetChanged runs at the end of parseJsonObj.
     */
    private val mData : ArrayList<BaseModel> = ArrayList()

    /**
     * Created on first use, which is the request in onCreateView; the retry branch in onClick
     * reuses the same handler.
     */
    private val mResultHandler: JsonHttpResponseHandler by lazy {
        object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                // A null body returns before any UI change, so the screen keeps whatever state it
                // had, loading included.
                if (response == null) return
                // A body without a data object (an error body) is no page data: like an array body,
                // it is neither stored nor shown.
                if (response.optJSONObject("data") == null) {
                    // With nothing cached this shows the error page; with a cached page the screen
                    // keeps its content.
                    if (mJsonObj == null) refreshUI(UISTATUS_ERROR)
                    return
                }
                // Stored and parsed only while the fragment has a context. The string saved under
                // website_data is the one onCreateView reads back, and it is written only after
                // the data check above.
                context?.let {
                    SharedPrefsHelper.putPreference(it, "website_data", response.toString())
                    mJsonObj = response
                    parseJsonObj(response)
                }
            }

            /**
             * An array body is not a page: the error page appears only when nothing is cached, the
             * same rule as onFailure.
             */
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
                if (mJsonObj == null) refreshUI(UISTATUS_ERROR)
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
                if (mJsonObj == null) refreshUI(UISTATUS_ERROR)
            }
        }
    }

    /**
     * Dispatches by id: the original search bar and its floating copy act alike, and every item
     * slot carries its model in its tag, which the jump helpers cast back.
     */
    override fun onClick(view: View?) {
        if (view == null) return
        when (view.id) {
            R.id.edit_text_bg, R.id.edit_text_bg_copy -> {
                startActivity(Intent(activity, BrowserActivity::class.java))
                Analytics.onEvent(activity, "click_edit_text")
            }
            // Live slots are tagged with a LiveModel by LiveViewHolder.
            R.id.layout_live_item0, R.id.layout_live_item1, R.id.layout_live_item2,
            R.id.layout_live_item3 -> playLive(view)
            // Website slots are tagged with a NetModel by NetViewHolder; all ten ids are listed
            // because a page has ten slots.
            R.id.net_item0, R.id.net_item1, R.id.net_item2, R.id.net_item3, R.id.net_item4,
            R.id.net_item5, R.id.net_item6, R.id.net_item7, R.id.net_item8,
            R.id.net_item9 -> jumpToWeb(view)
            R.id.search_device, R.id.search_device_copy -> {
                // The device dialog is shown only while the fragment is resumed, so a click
                // arriving in another lifecycle state does nothing.
                if (isResumed) {
                    Analytics.onEvent(activity, "search_device", getString(R.string.title_main_fragment))
                    activity!!.let {
                        DeviceDialogFragment().show(it.supportFragmentManager, "device_dialog")
                    }
                }
            }
            // Retry from the error view: switch to the loading state first, then request again;
            // the handler decides anew between content and error.
            R.id.empty_base_text_sub -> {
                refreshUI(UISTATUS_LOADING)
                Analytics.onEvent(activity, "error_page_refresh", MainFragment::class.java.simpleName)
                ApiClient.requestWebsite(mResultHandler)
            }
            // Three-per-row slots (video_item0..2) and two-per-row slots (video_item_h0..1) both
            // carry a VideoModel.
            R.id.video_item0, R.id.video_item1, R.id.video_item2,
            R.id.video_item_h0, R.id.video_item_h1 -> jumpToNextWeb(view)
        }
    }




    /**
     * Every lateinit view is assigned before refreshUI and the request run, and mJsonObj is read
     * from preferences first so that an early failure with a cache does not show the error page.
     * The cached page is not parsed here; onResume, which follows, does that and flips the screen
     * from loading to content.
     */
    @SuppressLint("NewApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainView = inflater.inflate(R.layout.fragment_main, container, false)
        mPRListView  = mainView.findViewById(R.id.fragment_main_listview) as PRListView

        mAdapter =  MainFragmentAdapter(activity!!)
        // 设置加载更多是否可用
        mPRListView.setPullLoadEnable(false)
        mPRListView.setColorScheme(R.color.white,0)
        mPRListView.setGrayLineStatus(false)

        mLoadingView  = mainView.findViewById(R.id.forscreen_loading_progress)
        mRefreshView = mainView.findViewById(R.id.network_error) as EmptyRelativeLayout
        // Registers this fragment with the error view; onClick's empty_base_text_sub branch holds
        // the retry.
        mRefreshView.setHintTextSubListener(this)
        rlHistory = mainView.findViewById(R.id.rl_history) as RelativeLayout
        mJsonObj = SharedPrefsHelper.getJsonObject(context, "website_data")

        val editTextLayout = mainView.findViewById(R.id.edit_text_bg) as RelativeLayout
        val editTextLayoutCopy = mainView.findViewById(R.id.edit_text_bg_copy) as RelativeLayout

        editTextLayout.setOnClickListener(this)
        editTextLayoutCopy.setOnClickListener(this)

        mainView.findViewById<View>(R.id.search_device).setOnClickListener(this)
        mainView.findViewById<View>(R.id.search_device_copy).setOnClickListener(this)

        floatADView = mainView.findViewById(R.id.float_ad) as ImageView
        floatADViewCopy = mainView.findViewById(R.id.float_ad_copy) as ImageView


        mPRListView.adapter = mAdapter
        // Loading stays until parseJsonObj or the handler switches the state.
        refreshUI(UISTATUS_LOADING)

        ApiClient.requestWebsite(mResultHandler)

        // The same floating-copy view as editTextLayoutCopy, made focusable and given focus when
        // the view is created.
        val editText = mainView.findViewById(R.id.edit_text_bg_copy) as RelativeLayout
        editText.setFocusable(true)
        editText.setFocusableInTouchMode(true)
        editText.requestFocus()
        // getDimension returns pixels, the same unit as the screen y coordinate compared in the
        // scroll listener.
        val margintop = activity!!.resources.getDimension(R.dimen.margintop)
        svMain = mainView.findViewById(R.id.svMain) as NestedScrollView
        // 搜索框滚出顶部时显示悬浮的搜索框副本
        svMain.setOnScrollChangeListener { _: NestedScrollView?, _: Int, _: Int, _: Int, _: Int ->
            val location = IntArray(2)
            mainView.findViewById<View>(R.id.edit_text_bg).getLocationOnScreen(location)
            if (location[1] < margintop) {
                mainView.findViewById<View>(R.id.edit_text_layout_copy).visibility = View.VISIBLE
            } else {
                mainView.findViewById<View>(R.id.edit_text_layout_copy).visibility = View.GONE
            }
        }

        // Created once per view; showAd shows it and onDestroy releases it.
        nativeExpressAd = GeneralNativeExpress(activity!!, "main_second_onead", 272)
        return mainView
    }

    /**
     * Order: parse the cached page again (so the rows also reflect the current live switch),
     * request the float ad, offer a dialog, then register for bus events. onPause unregisters, so
     * the subscribers only fire between resume and pause.
     */
    override fun onResume() {
        super.onResume()
        mJsonObj?.let { parseJsonObj(it) }
        AdCallbacks.loadNativeAd(activity!!, "float_ad", object : AdCallbacks.AdLoadCallback {
            // Both float views, the original and the copy, get the same ad image and click
            // reporting; the show is counted once and reported after both are filled.
            override fun onAdLoaded(gdtNativeAd: BaseNativeAd) {
                floatADView.visibility = View.VISIBLE
                Glide.with(activity).load(gdtNativeAd.imageUrl).into(floatADView)
                floatADView.setOnClickListener {
                    AdCallbacks.reportClick(activity!!, floatADView, "float_ad")
                    Analytics.onEvent(activity, "float_ad_click2")
                }
                floatADViewCopy.visibility = View.VISIBLE
                Glide.with(activity).load(gdtNativeAd.imageUrl).into(floatADViewCopy)
                floatADViewCopy.setOnClickListener {
                    AdCallbacks.reportClick(activity!!, floatADViewCopy, "float_ad")
                    Analytics.onEvent(activity, "float_ad_click2")
                }
                Analytics.onEvent(activity, "float_ad_show2")
                gdtNativeAd.report()
            }

            // The no-ad, paid-user and low-probability outcomes only log; the float views keep
            // their existing visibility.
            override fun onNoAd() {
                Logger.log("main interstitial onNoAd")
            }

            override fun onUserPayed() {
                Logger.log("main interstitial onThisUserPayed")
            }

            override fun onLowProbability() {
                Logger.log("main interstitial onLowProbability")
            }
        }, 1)
        showDialogByList()
        SharedHolder.getInstance().register(this)
    }

    /**
     * Offers at most one item per call, in priority order: global interstitial, second
     * interstitial, score dialog, then the native express ad. Example for the last branch:
     * MAIN_AD_SWITCH true on one resume shows no ad and resets the flag to false, so the next
     * resume reaches showAd.
     */
    private fun showDialogByList(){
        if (dialogIsShowing)
            return
        //step 1 检查全局插屏广告是否开启
        if (InterstitialAdHelper.isEnabled(activity)) {
            // Both interstitial helpers get the fragment's own fragmentManager, while the score
            // dialog below uses the activity's support manager.
            InterstitialAdHelper.getInstance().show(activity, fragmentManager!!)
        }else if (SecondInterstitialHelper.isEnabled(activity)) {
            //step 2 检查次级插屏广告是否开启
            SecondInterstitialHelper.getInstance().show(activity, fragmentManager!!)
        }else if (checkScoreDialog()) {
            //step 3 检查评分对话框
            ScoreDialogHelper.getInstance().show(activity, activity!!.supportFragmentManager)
        }else {
            val mainAdSwitch = SharedPrefsHelper.getPreference(activity!!, "MAIN_AD_SWITCH", false) as Boolean
            //如果已经显示过了，就不再重新展示了。
            if (!mainAdSwitch) {
                showAd()
            }else {
                SharedPrefsHelper.putPreference(activity!!, "MAIN_AD_SWITCH", false)
            }
        }
    }

    /**
     * True only if the splash ad flag is unset, the push success count is strictly above the
     * configured threshold and the score dialog has not been marked shown. Example: a threshold of
     * 3 with 4 successes passes; with 3 successes it does not.
     */
    private fun checkScoreDialog() : Boolean {
        val splashAdShowFlag = SharedPrefsHelper.getPreference(activity!!, "SPLASH_AD_SHOW", false) as Boolean
        val pushSuccessCount = SharedPrefsHelper.getPreference(activity!!, "PUSH_VIDEO_SUCCESS", 0) as Int
        if (!splashAdShowFlag && pushSuccessCount > ConfigClient.scoreDialogShowTime.value()) {
            val hasShowScoreDialog = SharedPrefsHelper.getPreference(activity!!, "SHOW_SCORE_DIALOG", false) as Boolean
            return !hasShowScoreDialog
        }
        return false
    }


    /**
     * SPLASH_AD_SHOW true suppresses this one showing and is reset to false either way, so the
     * suppression lasts a single call. checkScoreDialog reads the same flag without resetting it.
     */
    private fun showAd() {
        if (activity != null) {
            val splashAdShowFlag = SharedPrefsHelper.getPreference(activity!!, "SPLASH_AD_SHOW", false) as Boolean
            if (!splashAdShowFlag) {
                nativeExpressAd.tryShowAdDialog()
            }
            SharedPrefsHelper.putPreference(activity!!, "SPLASH_AD_SHOW", false)
        }
    }

    override fun onPause() {
        super.onPause()
        SharedHolder.getInstance().unregister(this)

    }

    /**
     * Rows are added in a fixed order: banner, website grid, live channels, then for each video
     * group a title row followed by its line rows; each model's viewType picks the holder in the
     * adapter. A null argument leaves both the rows and the UI unchanged. The handler stores and
     * passes only pages that have a data object.
     */
    fun parseJsonObj(jsonObject: JSONObject?) {
        if (jsonObject == null) return
        mData.clear()
        val jsonData = jsonObject.optJSONObject("data")
        val bannerJsonArray = jsonData.optJSONArray("banner")
        // Banner and website rows are added only for non-empty arrays, so a missing section leaves
        // no empty row.
        if (bannerJsonArray != null && bannerJsonArray.length() > 0) mData.add(
                BannerListModel(bannerJsonArray, activity!!))
        val netJsonArray = jsonData.optJSONArray("website")
        if (netJsonArray != null && netJsonArray.length() > 0) mData.add(NetModelList(netJsonArray))
        // liveSwitch 0 shows the live row; 1 or any other value hides it. Example: a value of 2
        // fails both tests and keeps showLive false. The switch is read again on every parse.
        val liveSwitchValue = ConfigClient.liveSwitch.value()
        var showLive = false
        if (liveSwitchValue == 1) showLive = false else if (liveSwitchValue == 0) showLive = true
        if (jsonData.has("often") && showLive) {
            val liveArray = jsonData.optJSONArray("often")
            mData.add(LiveModelList(activity!!, liveArray))
        }
        if (jsonData.has("video")) {
            val videoArray = jsonData.optJSONArray("video")
            if (videoArray != null) {
                // An empty video array gives the empty range 0..-1 and adds nothing.
                for (i in 0..videoArray.length() - 1) {
                    val videoJsonObj = videoArray.optJSONObject(i)
                    val type = videoJsonObj.optString("type")
                    // The group's type string becomes the title row, placed before that group's
                    // lines.
                    mData.add(BaseModel(ViewType.title(), type))
                    val videoData = videoJsonObj.optJSONArray("data")
                    // showtype 0, or a group without showtype since optInt then gives 0, yields
                    // two-per-row videoH rows; any other value yields three-per-row video rows.
                    val showType = videoJsonObj.optInt("showtype")
                    val viewType = if (showType == 0) {
                        ViewType.videoH()
                    } else {
                        ViewType.video()
                    }
                    // Each element of a group's data is itself an array forming one row. Example:
                    // data [[a,b],[c,d]] with showtype 0 adds a title row and two videoH rows.
                    for (j in 0..videoData.length() - 1) {
                        val video = videoData.optJSONArray(j)
                        val videoLineModel = VideoLineModel(video)
                        videoLineModel.viewType = viewType
                        mData.add(videoLineModel)
                    }
                }
            }
        }
        // Notify only after the list is complete, then show content; this is also what ends the
        // loading state set in onCreateView.
        mAdapter.refreshData(mData)
        refreshUI(UISTATUS_DEFAULT)
    }

    @com.squareup.otto.Subscribe
    fun onLiveChannelClicked(event: LiveChangedEvent) {
        // Rebuilds all rows from the last page; with no page cached, parseJsonObj returns at once.
        parseJsonObj(mJsonObj)
    }

    @com.squareup.otto.Subscribe
    fun onHomeDialogStateChange(event : AdVisibilityEvent) {
        dialogIsShowing = event.isVisible();
    }

    /**
     * Each state sets the four views together: loading shows only the spinner, error only the
     * retry view, and default the list and the history bar. Exceptions thrown while setting
     * visibility are caught and dropped, so the rest of that block is skipped.
     */
    private fun refreshUI(uiStatus: Int) {
        if (uiStatus == UISTATUS_DEFAULT) {
            try {
                mLoadingView.visibility = View.GONE
                mRefreshView.visibility = View.GONE
                mPRListView.visibility = View.VISIBLE
                rlHistory.visibility = View.VISIBLE
            } catch (e: Exception) {
            }

        }else if (uiStatus == UISTATUS_LOADING) {
            try {
                mLoadingView.visibility = View.VISIBLE
                mRefreshView.visibility = View.GONE
                mPRListView.visibility = View.GONE
                rlHistory.visibility = View.GONE
            } catch (e: Exception) {
            }

        }else if (uiStatus == UISTATUS_ERROR) {
            try {
                mLoadingView.visibility = View.GONE
                mRefreshView.visibility = View.VISIBLE
                mPRListView.visibility = View.GONE
                rlHistory.visibility = View.GONE
            } catch (e: Exception) {
            }

            // Sent on every switch to the error state, each failed retry included, outside the try
            // block.
            Analytics.onEvent(activity, "error_page", MainFragment::class.java.simpleName)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the native express ad created in onCreateView.
        nativeExpressAd.destoryAd()
    }

    override fun getStatePageName(): String {
        return "全网"
    }

    /**
     * Looks an id up by its resource name at run time; the holders use it to collect numbered
     * slots such as net_item0..9. getIdentifier returns 0 when no id has that name.
     */
    fun getViewId(idName: String) : Int {
        return context!!.resources.getIdentifier(idName, "id", context!!.packageName)
    }

    fun jumpToWeb(view : View) {
        // The tag is the NetModel set by NetViewHolder; history is saved before the page is
        // opened.
        val netModel = view.tag as NetModel
        val name = netModel.netName
        Analytics.onEvent(activity, "click_website_main_fragment", name)
        WebsiteDBHelper.saveWebsiteHistory(activity!!, netModel)

        PageRouter.openPage(netModel.router, activity)

    }

    fun playLive(view : View) {
        // The tag is the LiveModel set by LiveViewHolder.
        var liveModel = view.tag as LiveModel
        LivePlayHelper.playLive(liveModel, activity!!, true)
    }

    fun jumpToNextWeb(view : View) {
        // The tag is the VideoModel set by either video holder; unlike jumpToWeb, no history is
        // saved.
        val videoModel = view.tag as VideoModel
        val name = videoModel.name
        Analytics.onEvent(activity, "main_video_recmd", name)
        PageRouter.openPage(videoModel.router, activity)
    }

    /**
     * ListView adapter over the fragment's row list; getView inflates a layout only when no
     * recycled view is given, then always rebinds through the holder kept in the view's tag.
     */
    inner class MainFragmentAdapter() : BaseAdapter() {
        private var mDatas : ArrayList<BaseModel> = ArrayList()
        private lateinit var activity: Context
        private lateinit var mLayoutInflater: LayoutInflater

        constructor(activity: Context) : this() {
            this.activity = activity
            mLayoutInflater = LayoutInflater.from(activity)
        }

        /**
         * Keeps the passed list object itself, so later changes to mData are seen here.
         */
        fun refreshData(datas : ArrayList<BaseModel>) {
            mDatas = datas
            notifyDataSetChanged()
        }

        /**
         * ListView recycles only views of the same type, so the holder cast from the tag matches
         * the row's type; the model casts likewise assume parseJsonObj built the matching class
         * for each type.
         */
        override fun getView(position: Int, recycledView: View?, parent: ViewGroup?): View? {
            var convertView = recycledView
            val type = getItemViewType(position)
            if (convertView == null) {
                if (type == ViewType.header()) {
                    convertView = mLayoutInflater.inflate(R.layout.layout_header, parent, false)
                    convertView.tag = HeaderViewHolder(activity, convertView)
                }else if (type == ViewType.net()) {
                    // The website pages are attached here, at inflation; a reused net row takes
                    // the newer pages when it is bound below.
                    convertView = mLayoutInflater.inflate(R.layout.layout_net, parent, false)
                    val netModelList = mDatas[position] as NetModelList
                    convertView.tag = NetViewRecyclerViewHolder(activity, convertView, netModelList)
                }else if (type == ViewType.video()) {
                    convertView = mLayoutInflater.inflate(R.layout.layout_video, parent, false)
                    convertView.tag = ThreeVideoViewHolder(convertView)
                }else if (type == ViewType.videoH()) {
                    convertView = mLayoutInflater.inflate(R.layout.layout_video_h, parent, false)
                    convertView.tag = TwoVideoViewHolder(convertView)
                }else if (type == ViewType.title()) {
                    convertView = mLayoutInflater.inflate(R.layout.layout_title, parent, false)
                    convertView.tag = TitleViewHolder(convertView)
                }else if (type == ViewType.live()) {
                    convertView = mLayoutInflater.inflate(R.layout.layout_live, parent, false)
                    convertView.tag = LiveViewHolder(convertView)
                }
            }
            // Binding runs for new and recycled views alike, so every holder must overwrite or
            // hide whatever an earlier row left.
            if (type == ViewType.header()) {
                val holder = convertView!!.tag as HeaderViewHolder
                holder.setData(mDatas[position] as BannerListModel)
            }else if (type == ViewType.net()) {
                val holder = convertView!!.tag as NetViewRecyclerViewHolder
                holder.setData(mDatas[position] as NetModelList)
            }else if (type == ViewType.video()) {
                val holder = convertView!!.tag as ThreeVideoViewHolder
                holder.setData(mDatas[position] as VideoLineModel)
            }else if (type == ViewType.videoH()) {
                val holder = convertView!!.tag as TwoVideoViewHolder
                holder.setData(mDatas[position] as VideoLineModel)
            }else if (type == ViewType.title()) {
                val holder = convertView!!.tag as TitleViewHolder
                holder.setData(mDatas[position])
            }else if (type == ViewType.live()) {
                val holder = convertView!!.tag as LiveViewHolder
                holder.setData(mDatas[position] as LiveModelList)
            }
            return convertView
        }

        override fun getItem(position: Int): Any? {
            // Out-of-range positions give null instead of throwing.
            if (mDatas.isEmpty() || mDatas.size <= position)
                return null
            return mDatas[position]
        }

        override fun getCount(): Int {
            return mDatas.size
        }

        override fun getItemViewType(position: Int): Int {
            // Types come from each model; video line rows get theirs in parseJsonObj.
            return mDatas[position].viewType;
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getViewTypeCount(): Int {
            // ListView requires every getItemViewType result to lie in 0..7 for this count.
            return 8
        }

    }

    /**
     * Holds the banner pager found in the header layout.
     */
    inner class HeaderViewHolder() {

        private lateinit var onDirectionChange: OnDirectionChange
        private lateinit var context : Context
        private lateinit var banner: BannerViewPager

        constructor(context : Context, view : View) : this() {
            this.context = context
            banner = view.findViewById(R.id.binner_main) as BannerViewPager
        }

        /**
         * The parameter banner is the model and this.banner is the pager. An empty model returns
         * early and leaves the previous images. Clicks map the pager position back to this model's
         * list, and each bind replaces the listener, so a click refers to the latest bound model.
         */
        fun setData(banner: BannerListModel) {
            if (banner.bannerList.isEmpty()) return;
            
            val bannerList = ArrayList<String>()
            val bannerCount = banner.bannerList.size
            for (idx in 0..(bannerCount - 1)) {
                bannerList.add(banner.bannerList[idx].banner)
            }
            this.banner.setImages(bannerList)
            // The indicator starts at the first image after each bind.
            this.banner.setPoinstPosition(0)
            this.banner.setOnItemClickListener { position ->
                val bannerModel = banner.bannerList[position]
                val name = bannerModel.name
                Analytics.onEvent(activity, "click_banner", name)
                PageRouter.openPage(bannerModel.router, activity)
            }

        }
    }

    /**
     * Forwards both flip directions to the dot indicator as an absolute position; a null indicator
     * ignores them.
     */
    class OnDirectionChange(private val pageIndicator: AddPoint?) : WkImageFlipper.OnDirectionChangeListener {
        override fun next(pos: Int) {
            pageIndicator?.setPosition(pos)
        }
        override fun previous(pos: Int) {
            pageIndicator?.setPosition(pos)
        }
    }

    /**
     * One item per page of the website grid: netModelList.netModelList holds the pages, each a
     * list of NetModel bound by one NetViewHolder.
     */
    inner class NetViewRecyclerViewAdapter(private val netModelList : NetModelList, ctx : Context)
        : RecyclerView.Adapter<NetViewHolder>() {
        
        private val mLayoutInflater : LayoutInflater

        init {
            mLayoutInflater = LayoutInflater.from(ctx)
        }

        override fun onBindViewHolder(holder: NetViewHolder, position: Int) {
            holder.setData(netModelList.netModelList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetViewHolder {
            val netItem = mLayoutInflater.inflate(R.layout.net_layout, parent, false)
            return NetViewHolder(netItem)
        }

        override fun getItemCount(): Int {
            return netModelList.netModelList.size
        }
    }

    /**
     * Pairs a horizontal RecyclerView with a PagerSnapHelper, so it moves one page at a time, and
     * a dot indicator with one dot per page.
     */
    inner class NetViewRecyclerViewHolder() {
        private lateinit var netRecyclerView : RecyclerView
        private lateinit var netPoint : LinearLayout
        private lateinit var netModelList : NetModelList

        /**
         * Built once per inflated net row; the scroll listener keeps the LinearLayoutManager and
         * the AddPoint created here.
         */
        constructor(ctx : Context, view : View, netModelList: NetModelList) : this() {
            this.netModelList = netModelList
            netRecyclerView = view.findViewById(R.id.net_recyclerview) as RecyclerView
            netPoint = view.findViewById(R.id.net_layout_point) as LinearLayout
            val snapHelper = PagerSnapHelper();
            snapHelper.attachToRecyclerView(netRecyclerView)
            val llm = LinearLayoutManager(ctx)
            llm.orientation = LinearLayoutManager.HORIZONTAL
            netRecyclerView.layoutManager = llm
            netRecyclerView.adapter = NetViewRecyclerViewAdapter(netModelList, ctx)
            netRecyclerView.adapter!!.notifyDataSetChanged()
            val size = netModelList.netModelList.size
            val addPoint = AddPoint(ctx, netPoint, size);
            addPoint.setPosition(0)
            // 翻页停下后同步页码指示点
            netRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // The indicator moves only when scrolling stops, after the snap has settled.
                    // Example: swiping to the third page sets position 2.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        addPoint.setPosition(llm.findFirstVisibleItemPosition())
                    }
                }
            })
        }

        /** The same pages keep the row as it is; newer ones replace its pages and dots. */
        fun setData(netModelList: NetModelList) {
            if (netModelList === this.netModelList) return
            this.netModelList = netModelList
            // Each parseJsonObj builds a new NetModelList, so a row bound again after a new parse
            // gets here: the grid returns to page 0 and an indicator is built on netPoint for the
            // new page count.
            netRecyclerView.adapter = NetViewRecyclerViewAdapter(netModelList, activity!!)
            AddPoint(activity!!, netPoint, netModelList.netModelList.size).setPosition(0)
        }
    }


    /**
     * Ten slots per page, looked up by the names net_item0 to net_item9.
     */
    inner class NetViewHolder(view : View) : RecyclerView.ViewHolder(view) {
        private val viewGroupList = ArrayList<ViewGroup>()
        init {
            for (i in 0..9) {
                val viewRes = getViewId("net_item${i}")
                viewGroupList.add(view.findViewById(viewRes) as ViewGroup)
            }
        }

        /**
         * An empty page returns early and leaves its slots as they were. Example: a page of 7
         * makes slots 7..9 invisible and fills slots 0..6.
         */
        fun setData(netModelList: ArrayList<NetModel>) {
            if (netModelList.size > 0) {
                // Slots past the page's size are hidden, so none keeps an earlier page's binding.
                // Each bound slot's tag is what jumpToWeb reads on click.
                for (i in netModelList.size..9) viewGroupList[i].visibility = View.INVISIBLE
                for (i in 0..(netModelList.size - 1)) {
                    val viewGroup = viewGroupList[i]
                    viewGroup.visibility = View.VISIBLE
                    val netPic = viewGroup.findViewById(R.id.net_pic) as ImageView
                    val netName = viewGroup.findViewById(R.id.net_name) as TextView
                    netName.text = netModelList[i].netName
                    // Icons are center-cropped, with a default web icon when loading fails.
                    Glide.with(activity).load(netModelList[i].netPic).centerCrop()
                        .error(R.drawable.icon_default_webicon)
                        .into(netPic)
                    viewGroup.tag = netModelList[i]
                    viewGroup.setOnClickListener(this@MainFragment)
                }
            }
        }
    }



    /**
     * Four channel slots, layout_live_item0..3, the same four ids onClick routes to playLive.
     */
    inner class LiveViewHolder(view : View) {
        private val viewGroupList = ArrayList<ViewGroup>()
        init {
            for (i in 0..3) {
                val viewRes = getViewId("layout_live_item${i}")
                viewGroupList.add(view.findViewById(viewRes) as ViewGroup)
            }
        }

        /**
         * An empty channel list returns early and leaves the slots unchanged.
         */
        fun setData(liveModelList: LiveModelList) {
            if (liveModelList.liveModelList.size > 0) {
                for (i in 0..3) {
                    val viewGroup = viewGroupList[i]
                    val livePic = viewGroup.findViewById(R.id.live_pic) as ImageView
                    val liveName = viewGroup.findViewById(R.id.live_name) as TextView
                    // With fewer than four channels, the extra slots are hidden, so none keeps an
                    // earlier row's channel.
                    if (liveModelList.liveModelList.size > i) {
                        viewGroup.visibility = View.VISIBLE
                        val live = liveModelList.liveModelList[i]
                        liveName.text = live.liveName
                        Glide.with(activity).load(live.liveIcon)
                                .error(R.drawable.icon_live_error).centerCrop().into(livePic)
                        viewGroup.tag = live
                        viewGroup.setOnClickListener(this@MainFragment)
                    }else {
                        viewGroup.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    inner class TitleViewHolder(view: View) {
        var title = view.findViewById(R.id.title) as TextView


        /**
         * Title rows from parseJsonObj are built from each video group's type string; an empty
         * title sets the text view to GONE rather than showing it blank.
         */
        fun setData(baseModel: BaseModel) {
            if (TextUtils.isEmpty(baseModel.getTitle()))
                title.visibility = View.GONE
            else {
                title.visibility = View.VISIBLE
                title.text = baseModel.getTitle()
            }
        }
    }


    /**
     * Three slots, video_item0..2, filled left to right from one VideoLineModel.
     */
    inner class ThreeVideoViewHolder(view: View) {
        private val viewGroupList : ArrayList<ViewGroup> = ArrayList()
        init {
            for (i in 0..2) {
                val viewRes = getViewId("video_item${i}")
                viewGroupList.add(view.findViewById(viewRes) as ViewGroup)
            }
        }

        /**
         * An empty line returns early. Example: a line of 2 videos fills slots 0 and 1 and makes
         * slot 2 invisible, which keeps its space so the two videos stay in their columns.
         */
        fun setData(videoLineModel: VideoLineModel) {
            if (videoLineModel.videoList.size > 0) {
                for (i in 0..viewGroupList.size - 1) {
                    val viewGroup = viewGroupList[i]
                    val videoImage = viewGroup.findViewById(R.id.video_pic) as ImageView
                    val videoTitle = viewGroup.findViewById(R.id.video_name) as TextView
                    val videoDesc = viewGroup.findViewById(R.id.video_desc) as TextView
                    val leftTag = viewGroup.findViewById(R.id.left_tag) as TextView
                    val rightTag = viewGroup.findViewById(R.id.right_tag) as TextView
                    if (videoLineModel.videoList.size > i) {
                        viewGroup.visibility = View.VISIBLE
                        val videoModel = videoLineModel.videoList[i]
                        // An empty name or description is set to GONE rather than shown blank; the
                        // corner tags are set as given.
                        if (TextUtils.isEmpty(videoModel.name))
                            videoTitle.visibility = View.GONE
                        else {
                            videoTitle.visibility = View.VISIBLE
                            videoTitle.text = videoModel.name
                        }
                        if (TextUtils.isEmpty(videoModel.desc))
                            videoDesc.visibility = View.GONE
                        else {
                            videoDesc.visibility = View.VISIBLE
                            videoDesc.text = videoModel.desc
                        }
                        leftTag.text = videoModel.leftTag
                        rightTag.text = videoModel.rightTag
                        Glide.with(activity).load(videoModel.pic).into(videoImage)
                        viewGroup.tag = videoModel
                        viewGroup.setOnClickListener(this@MainFragment)
                    }else {
                        viewGroup.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Same binding as ThreeVideoViewHolder over two slots, video_item_h0..1, used for groups whose
     * showtype is 0.
     */
    inner class TwoVideoViewHolder(view : View) {
        private val viewGroupList : ArrayList<ViewGroup> = ArrayList<ViewGroup>()
        init {
            for (i in 0..1) {
                val viewRes = getViewId("video_item_h${i}")
                viewGroupList.add(view.findViewById(viewRes) as ViewGroup)
            }
        }

        /**
         * Example: a line of 1 video fills slot 0 and makes slot 1 invisible; an empty line
         * returns early and leaves both slots as they were.
         */
        fun setData(videoLineModel: VideoLineModel) {
            if (videoLineModel.videoList.size > 0) {
                for (i in 0..viewGroupList.size - 1) {
                    val viewGroup = viewGroupList[i]
                    val videoImage = viewGroup.findViewById(R.id.video_pic) as ImageView
                    val videoTitle = viewGroup.findViewById(R.id.video_name) as TextView
                    val videoDesc = viewGroup.findViewById(R.id.video_desc) as TextView
                    val leftTag = viewGroup.findViewById(R.id.left_tag) as TextView
                    val rightTag = viewGroup.findViewById(R.id.right_tag) as TextView
                    if (videoLineModel.videoList.size > i) {
                        viewGroup.visibility = View.VISIBLE
                        val videoModel = videoLineModel.videoList[i]
                        if (TextUtils.isEmpty(videoModel.name))
                            videoTitle.visibility = View.GONE
                        else {
                            videoTitle.visibility = View.VISIBLE
                            videoTitle.text = videoModel.name
                        }
                        if (TextUtils.isEmpty(videoModel.desc))
                            videoDesc.visibility = View.GONE
                        else {
                            videoDesc.visibility = View.VISIBLE
                            videoDesc.text = videoModel.desc
                        }
                        leftTag.text = videoModel.leftTag
                        rightTag.text = videoModel.rightTag
                        Glide.with(activity).load(videoModel.pic).into(videoImage)
                        viewGroup.tag = videoModel
                        viewGroup.setOnClickListener(this@MainFragment)
                    }else {
                        viewGroup.visibility = View.INVISIBLE
                    }
                }

            }
        }
    }


}
