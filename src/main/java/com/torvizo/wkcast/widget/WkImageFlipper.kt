package com.torvizo.wkcast.widget

/** An image flipper of the home banner's older form; only its swipe listener interface is needed (MainFragment.OnDirectionChange implements it). */
class WkImageFlipper {
    interface OnDirectionChangeListener {
        fun next(pos: Int)
        fun previous(pos: Int)
    }
}
