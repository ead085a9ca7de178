/*
 * Shows live-channel categories as a tab strip over a view pager, with one list page per category,
 * and switches between loading, error and content views. On view creation it first fills the tabs
 * from the JSON cached in shared preferences under "live_data". Each resume then requests fresh
 * live data and current-show data. A live-data success replaces the cache and rebuilds the
 * category list, which goes to the pager adapter along with the current-show map keyed by live id.
 * The current-show handler refills that map and re-sends both to the adapter only when both are
 * non-empty.
 */
package com.torvizo.wkcast.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.astuetz.PagerSlidingTabStrip
import com.torvizo.wkcast.R
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.device.DeviceDialogFragment
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.http.okhttp.Header
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler
import com.torvizo.wkcast.live.LiveClassify
import com.torvizo.wkcast.live.LiveCurrentShow
import com.torvizo.wkcast.live.LiveList
import com.torvizo.wkcast.live.LiveListFragment
import com.torvizo.wkcast.util.SharedPrefsHelper
import com.torvizo.wkcast.widget.EmptyRelativeLayout
import org.json.JSONArray
import org.json.JSONObject

class LiveFragment : UmBaseFragment(), View.OnClickListener {
    private lateinit var mPagerSlidingTab: PagerSlidingTabStrip
    private lateinit var mPager: ViewPager

    /**
     * The values 0, 1 and 2 pick which of the loading, error and content views refreshUI makes
     * visible.
     */
    private var UISTATUS_DEFAULT = 0
    private val UISTATUS_LOADING = 1
    private val UISTATUS_ERROR = 2

    private lateinit var mLoadingView: View
    private lateinit var mRefreshView: EmptyRelativeLayout
    private lateinit var mContentView: View

    /**
     * Holds the last live-data JSON, from the cache or the network; while it is non-null, failed
     * or unexpected responses leave the shown content in place instead of switching to the error
     * view.
     */
    private var mLiveDataObj: JSONObject? = null
    private lateinit var mViewPagerAdapter: LivePagerAdapter

    /**
     * refreshLiveData clears and refills this list in place, and the same list object is handed to
     * the adapter.
     */
    var mLiveClassifyList: ArrayList<LiveClassify> = ArrayList()

    /**
     * Keyed by live_id; the current-show handler clears and refills it, and refreshLiveData hands
     * it to the adapter with every rebuild.
     */
    var mLiveCurrentShowMap: HashMap<String, LiveCurrentShow> = HashMap()

    override fun getStatePageName(): String {
        return "直播"
    }

    /**
     * The retry text shows the loading view and refetches; mResultHandler then either rebuilds the
     * tabs or falls back to the error view.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.empty_base_text_sub -> {
                Analytics.onEvent(activity, "error_page_refresh", LiveFragment::class.java.simpleName)
                refreshUI(UISTATUS_LOADING)
                ApiClient.getLiveData(mResultHandler)
            }
            R.id.search_device -> {
                Analytics.onEvent(activity, "search_device", getString(R.string.title_live_fragment))
                val dialog = DeviceDialogFragment()
                dialog.show(activity!!.supportFragmentManager, "device_dialog")
            }
        }
    }

    /**
     * The adapter is created before refreshUI runs, because the default state calls it. With no
     * cached "live_data", refreshLiveData(null) shows the error view until a network response
     * arrives.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_live, container, false)

        mPagerSlidingTab = rootView.findViewById(R.id.live_tab_sliding)
        mPagerSlidingTab.setTextSize(resources.getDimensionPixelSize(R.dimen.tab_size))
        mLoadingView = rootView.findViewById(R.id.forscreen_loading_progress)
        mRefreshView = rootView.findViewById(R.id.network_error)
        mRefreshView.setHintTextSubListener(this)
        mContentView = rootView.findViewById(R.id.live_content)
        mPager = rootView.findViewById(R.id.live_viewpager)
        rootView.findViewById<ImageView>(R.id.search_device).setOnClickListener(this)
        mLiveClassifyList = ArrayList()

        mViewPagerAdapter = LivePagerAdapter(childFragmentManager)
        mPager.adapter = mViewPagerAdapter

        // The tab strip reads its titles from the pager's adapter, so the adapter must be attached
        // first.
        mPagerSlidingTab.setViewPager(mPager)

        refreshUI(UISTATUS_LOADING)
        mLiveDataObj = SharedPrefsHelper.getJsonObject(context, "live_data")

        refreshLiveData(mLiveDataObj)

        return rootView
    }

    /**
     * Both requests run on every resume, so tabs already shown from the cache stay visible while
     * the requests are in flight.
     */
    override fun onResume() {
        super.onResume()
        ApiClient.getLiveData(mResultHandler)
        ApiClient.getCurrentShow(mCurrentShowHandler)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class LivePagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm) {
        private var liveClassifyList: ArrayList<LiveClassify> = ArrayList()
        private var liveCurrentShowMap: HashMap<String, LiveCurrentShow> = HashMap()
        /**
         * The lists are stored by reference, not copied. A LiveList event carrying the same list
         * is posted through SharedHolder.
         */
        fun refreshData(liveClassifyList: ArrayList<LiveClassify>, currentShowMap: HashMap<String, LiveCurrentShow>) {
            this.liveClassifyList = liveClassifyList
            this.liveCurrentShowMap = currentShowMap
            notifyDataSetChanged()
            SharedHolder.getInstance().post(LiveList(liveClassifyList))
        }

        /**
         * Returns a blank LiveListFragment when there are no categories or when checkRight() is
         * false for the category.
         */
        override fun getItem(position: Int): Fragment {
            if (!liveClassifyList.isEmpty()) {
                val liveClassify: LiveClassify = liveClassifyList[position]
                if (liveClassify.checkRight()) {
                    val fragment: LiveListFragment = LiveListFragment()
                    fragment.setLiveClassify(liveClassify, position)
                    fragment.setLiveCurrentShowMap(liveCurrentShowMap)
                    return fragment
                }
            }
            return LiveListFragment()
        }

        override fun getCount(): Int {
            if (!liveClassifyList.isEmpty()) {
                return liveClassifyList.size
            }
            return 0
        }

        /**
         * Returns an empty title when the position is out of range, for example position 3 with
         * three categories.
         */
        override fun getPageTitle(position: Int): CharSequence {
            if (!liveClassifyList.isEmpty() && liveClassifyList.size > position) {
                return liveClassifyList[position].classifyName
            }
            return ""
        }
    }

    /**
     * A null object shows the error view. Otherwise each element of "data" becomes a LiveClassify
     * tagged with its index, so a two-element array gives tabs 0 and 1. A missing or empty array
     * still reaches the content state, with zero tabs.
     */
    private fun refreshLiveData(jsonObject: JSONObject?) {
        if (jsonObject == null) {
            refreshUI(UISTATUS_ERROR)
            return
        }
        mLiveClassifyList.clear()
        val jsonArray: JSONArray? = jsonObject.optJSONArray("data")
        // The check only tests that the array is non-empty.
        if (null != jsonArray && jsonArray.length() - 1 >= 0) {
            for (i: Int in 0..(jsonArray.length() - 1)) {
                val item: JSONObject = jsonArray.optJSONObject(i)
                mLiveClassifyList.add(LiveClassify(i, activity!!, item))
            }
        }
        mViewPagerAdapter.refreshData(mLiveClassifyList, mLiveCurrentShowMap)
        // Runs after the adapter refresh so the strip rebuilds its tabs from the new titles and
        // count.
        mPagerSlidingTab.notifyDataSetChanged()
        refreshUI(UISTATUS_DEFAULT)
    }

    private fun refreshUI(status: Int) {
        when (status) {
            // Besides toggling the views, this state notifies the adapter again.
            UISTATUS_DEFAULT -> {//UI是默认状态：显示内容
                mLoadingView.visibility = View.GONE
                mRefreshView.visibility = View.GONE
                mContentView.visibility = View.VISIBLE
                mViewPagerAdapter.notifyDataSetChanged()
            }
            UISTATUS_LOADING -> {
                mLoadingView.visibility = View.VISIBLE
                mRefreshView.visibility = View.GONE
                mContentView.visibility = View.GONE
            }
            UISTATUS_ERROR -> {
                activity?.let {
                    Analytics.onEvent(it, "error_page", LiveFragment::class.java.simpleName)
                }
                mLoadingView.visibility = View.GONE
                mRefreshView.visibility = View.VISIBLE
                mContentView.visibility = View.GONE
            }
        }

    }

    /**
     * Created lazily on first use by onResume or the retry click.
     */
    private val mResultHandler: JsonHttpResponseHandler by lazy {
        object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                // Skips the update when the fragment is detached, since context!! and activity!!
                // below require an attached host.
                if (activity == null) {
                    return
                }
                mLiveDataObj = response
                // Saving the raw response lets the next onCreateView show these tabs before the
                // network answers.
                SharedPrefsHelper.putPreference(context!!, "live_data", response.toString())
                refreshLiveData(response)
            }

            /**
             * A top-level array is not the expected shape; the error view appears only if nothing
             * was loaded before.
             */
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {
                if (mLiveDataObj == null) {
                    refreshUI(UISTATUS_ERROR)
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
                if (mLiveDataObj == null) {
                    refreshUI(UISTATUS_ERROR)
                }
            }
        }

    }

    /**
     * Parses the "data" array into mLiveCurrentShowMap.
     */
    private val mCurrentShowHandler: JsonHttpResponseHandler by lazy {
        object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                if (response == null) {
                    return
                }
                // The map is cleared before "data" is checked, so a response without it leaves the
                // map empty and the adapter is not refreshed.
                mLiveCurrentShowMap.clear()
                val jsonArray = response.optJSONArray("data") ?: return
                if (0 <= jsonArray.length() - 1) {
                    for (i in 0..(jsonArray.length() - 1)) {
                        val item = jsonArray.optJSONObject(i)
                        val liveId = item.optString("live_id")
                        val liveCurrentName = item.optString("name")
                        // Items need both a live_id and a name. A later item with the same live_id
                        // replaces the earlier one, so ids "5","5" with names "A","B" keep only
                        // "B".
                        if (!TextUtils.isEmpty(liveId) && !TextUtils.isEmpty(liveCurrentName)) {
                            val live = LiveCurrentShow(liveId, liveCurrentName)
                            mLiveCurrentShowMap.put(liveId, live)
                        }
                    }
                }
                // If the categories are not loaded yet, the map is kept, and the next
                // refreshLiveData passes it to the adapter.
                if (!mLiveCurrentShowMap.isEmpty() && !mLiveClassifyList.isEmpty()) {
                    mViewPagerAdapter.refreshData(mLiveClassifyList, mLiveCurrentShowMap)
                    mViewPagerAdapter.notifyDataSetChanged()
                }
            }

            /**
             * An array response is ignored, leaving the current map and pages unchanged.
             */
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {

            }

            /**
             * Failures are ignored, so the previous current-show data stays in use.
             */
            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
            }
        }
    }
}
