package com.torvizo.wkcast.ad

import android.os.Parcel
import android.os.Parcelable

/**
 * A cast result for the result page: type (PushVideoActivity.STATUS_*), error code, the analytics
 * event, the page cast from and the picture kept with the history.
 */
class PlayVideoStatus(val type: Int, val errorCode: String, val reason: String, val pageUrl: String?,
                      val pageTitle: String?, val videoPic: String?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(errorCode)
        dest.writeString(reason)
        dest.writeString(pageUrl)
        dest.writeString(pageTitle)
        dest.writeString(videoPic)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlayVideoStatus> {
            override fun createFromParcel(p: Parcel) = PlayVideoStatus(p.readInt(), p.readString() ?: "",
                    p.readString() ?: "", p.readString(), p.readString(), p.readString())

            override fun newArray(size: Int) = arrayOfNulls<PlayVideoStatus>(size)
        }
    }
}
