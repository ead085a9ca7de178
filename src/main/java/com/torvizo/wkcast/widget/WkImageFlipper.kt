package com.torvizo.wkcast.widget

/** An image flipper of the home banner's older form; only its swipe listener is used. */
class WkImageFlipper {
    interface OnDirectionChangeListener {
        fun next(pos: Int)
        fun previous(pos: Int)
    }
}
