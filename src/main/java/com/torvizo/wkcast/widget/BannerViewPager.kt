/*
 * An inline PagerAdapter reads the images list, which setImages replaces before notifying the
 * adapter. Each page is an ImageView made on demand, loaded by Glide and removed when the pager
 * drops it.
 */
package com.torvizo.wkcast.widget

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide

/** The home page's banner: one image a page, swiped sideways; a tap reports the page's position. */
class BannerViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var images: List<String> = emptyList()
    private var onItemClick: ((Int) -> Unit)? = null

    init {
        adapter = object : PagerAdapter() {
            override fun getCount() = images.size

            // The key that instantiateItem returns is the ImageView itself, so identity is the
            // test.
            override fun isViewFromObject(view: View, item: Any) = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(container.context)
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                // position is captured when the page is made, while onItemClick is read at tap
                // time, so a listener set later still applies.
                image.setOnClickListener { onItemClick?.invoke(position) }
                Glide.with(container.context).load(images[position]).into(image)
                container.addView(image)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
    }

    fun setImages(images: List<String>) {
        this.images = images
        adapter!!.notifyDataSetChanged()
    }

    /** Shows the page at this position. */
    fun setPoinstPosition(position: Int) {
        // ViewPager clamps a position outside the pages to the nearest page.
        currentItem = position
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClick = listener
    }
}
