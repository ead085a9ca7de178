/*
 * Shows one category of live channels in a ListView whose rows are either channels or native-ad
 * slots, chosen by each LiveModel's type. The owner passes in the category, its index and a map of
 * current shows through the two setters, and the adapter reads these fields again on every bind.
 * While the fragment is resumed it is registered on the SharedHolder bus, so a refreshed LiveList
 * replaces the category at the stored index. Row taps start playback or forward the tap to the ad,
 * and a per-row button plays the channel through LivePlayHelper with a different flag.
 */
package com.torvizo.wkcast.live

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.squareup.otto.Subscribe
import com.torvizo.wkcast.R
import com.torvizo.wkcast.ad.AdManager
import com.torvizo.wkcast.ad.BaseNativeAd
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.util.DimensionUtils

class LiveListFragment : Fragment(), View.OnClickListener, AdapterView.OnItemClickListener {

    private lateinit var listView: ListView

    private var liveClassify = LiveClassify()

    private var liveCurrentShowMap = HashMap<String, LiveCurrentShow>()

    private var ad: BaseNativeAd? = null

    /**
     * -1 means no index has been given, so onLiveDataRefresh ignores every refresh until
     * setLiveClassify supplies one of 0 or more.
     */
    private var currentPosition = -1

    /**
     * The map is keyed by liveId and kept by reference; nothing is redrawn here, so rows already
     * on screen show the new text only when they are next bound.
     */
    fun setLiveCurrentShowMap(liveCurrentShow: HashMap<String, LiveCurrentShow>) {
        liveCurrentShowMap = liveCurrentShow
    }

    fun setLiveClassify(liveClassify: LiveClassify, position: Int) {
        this.liveClassify = liveClassify
        this.currentPosition = position
    }

    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        when(view.id) {
            R.id.change_live_source -> {
                // getView stores the row's LiveModel as this button's tag, which is what this cast
                // depends on.
                val data = view.tag as LiveModel
                Analytics.onEvent(activity, "change_live_source_btn", data.liveName)
                // Passes false where a row tap in onItemClick passes true.
                LivePlayHelper.playLive(data, activity!!, false)
            }
        }
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (!liveClassify.checkRight()) {
            return
        }
        // Stops a stale position from indexing past the end, for example after a refresh has
        // swapped in a shorter list.
        if (liveClassify.liveModelList.size <= position) {
            return
        }
        val liveModel = liveClassify.liveModelList[position]
        if (liveModel.type == LIVE_TYPE) {
            LivePlayHelper.playLive(liveModel, activity!!, true)
        } else if (liveModel.type == LIVE_PLAY_URL_TYPE) {
            if (ad != null) {
                ad!!.onClicked(activity, view)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_live_list, container, false)
        listView = view.findViewById(R.id.live_list) as ListView
        AdManager.loadAd(activity!!, "live_ad", object : AdManager.AdLoadCallback {
            override fun onAdFailed() {}

            override fun onAdClicked() {}

            // The ad is captured by each ADViewHolder when it is built, so reassigning the adapter
            // below is what makes the ListView drop its recycled rows and build new holders that
            // hold this ad.
            override fun onAdLoaded(gdtNativeAd: BaseNativeAd) {
                ad = gdtNativeAd
                listView.adapter = adapter
            }

            override fun onAdClosed() {}
        }, 1)
        // Reading adapter for the first time creates the lazy instance, which takes its
        // LayoutInflater from activity.
        listView.adapter = adapter
        listView.onItemClickListener = this
        return view
    }

    override fun onResume() {
        super.onResume()
        // Pairs with the unregister in onPause, so bus events arrive only between resume and
        // pause.
        SharedHolder.getInstance().register(this)
    }

    override fun onPause() {
        super.onPause()
        SharedHolder.getInstance().unregister(this)
    }

    @Subscribe fun onLiveDataRefresh(liveData: LiveList) {
        // With currentPosition 2, the refresh applies only if items has at least 3 entries.
        if (currentPosition > -1 && liveData.items.size > currentPosition && isResumed) {
            liveClassify = liveData.items[currentPosition]
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Lazy, so the adapter and its inflater are created on first use from onCreateView rather than
     * while the fragment is being constructed.
     */
    private val adapterLazy = lazy {
        object : BaseAdapter() {
            var inflater: LayoutInflater = LayoutInflater.from(activity)

            /**
             * getItemViewType returns liveModel.type unchanged, and ListView requires a view type
             * from 0 to getViewTypeCount() - 1, so both row types must fall in 0..1.
             */
            override fun getViewTypeCount(): Int {
                return 2
            }
            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getItem(position: Int): Any? {
                return getModel(position)
            }

            override fun getCount(): Int {
                return liveClassify.liveModelList.size
            }

            override fun getItemViewType(position: Int): Int {
                val liveModel = liveClassify.liveModelList[position]
                return liveModel.type
            }

            fun getModel(position: Int): LiveModel {
                return liveClassify.liveModelList[position]
            }

            override fun getView(position: Int, originView: View?, parent: ViewGroup?): View? {
                var view: View? = originView
                val itemViewType = getItemViewType(position)
                // A recycled view is reused as is; ListView only hands back a view of the same
                // item type, so its tag already holds the right holder class.
                if (view == null) {
                    if (itemViewType == LIVE_TYPE) {
                        view = inflater.inflate(R.layout.live_item, parent, false)
                        view.tag = LiveViewHolder(view)
                    } else if (itemViewType == LIVE_PLAY_URL_TYPE) {
                        view = inflater.inflate(R.layout.layout_live_list_ad, parent, false)
                        view.tag = ADViewHolder(view, ad)
                    }
                }
                if (itemViewType == LIVE_TYPE) {
                    val holder = view!!.tag as LiveViewHolder
                    if (liveClassify.liveModelList.size > position) {
                        val liveModel = liveClassify.liveModelList[position]
                        holder.liveName.text = liveModel.liveName
                        // Hidden first on every bind because a recycled row may still show the
                        // previous channel's program.
                        holder.liveCurrentShow.visibility = View.GONE
                        if (!liveCurrentShowMap.isEmpty() && liveCurrentShowMap.containsKey(liveModel.liveId)) {
                            val liveCurrentShow = liveCurrentShowMap[liveModel.liveId]
                            if (liveCurrentShow != null && !TextUtils.isEmpty(liveCurrentShow.currentShow)) {
                                holder.liveCurrentShow.visibility = View.VISIBLE
                                holder.liveCurrentShow.text = liveCurrentShow.currentShow
                            }
                        }
                        if (TextUtils.isEmpty(liveModel.liveIcon)) {
                            holder.livePic.setImageResource(R.drawable.icon_live_placeholder)
                        } else {
                            Glide.with(activity).load(liveModel.liveIcon).error(R.drawable.icon_live_error).centerCrop().into(holder.livePic)
                        }
                        // The button carries this row's model, and onClick reads it back from the
                        // tag.
                        holder.liveChangeSource.tag = liveModel
                        holder.liveChangeSource.setOnClickListener(this@LiveListFragment)
                    }
                } else if (itemViewType == LIVE_PLAY_URL_TYPE) {
                    val holder = view!!.tag as ADViewHolder
                    // Calls onExposed each time the row is bound, not only the first time.
                    holder.setData()
                }
                return view
            }
        }
    }

    /**
     * The getter always returns the single lazily built instance, so the adapter set on the list
     * and the one notified are the same object.
     */
    private val adapter: BaseAdapter
        get() = adapterLazy.value


    override fun onDestroyView() {
        super.onDestroyView()
    }

    class LiveViewHolder(var view: View) {
        var liveName: TextView = view.findViewById(R.id.live_name) as TextView
        var liveCurrentShow: TextView = view.findViewById(R.id.live_current_show) as TextView
        var livePic: ImageView = view.findViewById(R.id.live_pic) as ImageView
        var livePlayBtn: ImageView = view.findViewById(R.id.live_play_btn) as ImageView
        var liveChangeSource: ImageView = view.findViewById(R.id.change_live_source) as ImageView
    }

    /**
     * An inner class, so it can reach the fragment's activity for analytics, dp conversion and ad
     * calls.
     */
    inner class ADViewHolder(private var view: View, private var baseNativeAd: BaseNativeAd?) {
        private var adIcon: ImageView = view.findViewById(R.id.ad_icon) as ImageView
        private var adTitle: TextView = view.findViewById(R.id.ad_title) as TextView
        private var adDesc: TextView = view.findViewById(R.id.ad_desc) as TextView
        private var adBtn: TextView = view.findViewById(R.id.ad_btn) as TextView

        /**
         * Row height is fixed once per holder: 72dp when an ad is present, otherwise 1px, which
         * keeps the row in the list but makes it barely visible.
         */
        init {
            if (baseNativeAd != null) {
                Analytics.onEvent(activity, "video_recmd_ad_show")
                val lp = view.layoutParams
                lp.height = DimensionUtils.dp2px(activity, 72f)
                view.layoutParams = lp
            } else {
                // Collapse the row when no ad is available
                Analytics.onEvent(activity, "video_recmd_ad_show_failed")
                val lp = view.layoutParams
                lp.height = 1
                view.layoutParams = lp
            }
        }

        /**
         * Does nothing without an ad, leaving the collapsed row blank; otherwise it fills in the
         * ad's icon and texts and sends whole-row taps to the ad.
         */
        fun setData() {
            if (baseNativeAd != null) {
                val ad = baseNativeAd as BaseNativeAd
                ad.onExposed(activity, view)
                Glide.with(activity).load(ad.iconUrl).into(adIcon)
                adTitle.text = ad.title
                adDesc.text = ad.description
                adBtn.text = ad.buttonText
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        ad.onClicked(activity, view)
                    }
                })
            }
        }
    }
}
