/*
 * Lets a live source pass through Intents and Bundles as a Parcelable.
 */
package com.torvizo.wkcast.live

import android.os.Parcel
import android.os.Parcelable

/**
 * One playable source of a live channel; type is AD_TYPE or LIVE_PLAY_URL_TYPE.
 */
class LivePlayUrl(var url: String, var type: Int, var name: String) : Parcelable {

    /**
     * Reads in writeToParcel's order: url, type, name. Null strings come back as "", so url and
     * name stay non-null.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readInt(), parcel.readString() ?: "")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(type)
        parcel.writeString(name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LivePlayUrl> {
        override fun createFromParcel(parcel: Parcel) = LivePlayUrl(parcel)

        override fun newArray(size: Int): Array<LivePlayUrl?> = arrayOfNulls(size)
    }
}
