/*
 * Holds one live channel: its name, icon, play URL or URL list, current show, id, validity flag
 * and player count. It extends WkSugarRecord for storage and is a Parcelable so it can be passed
 * between Android components. The Parcel constructor and writeToParcel must handle the fields in
 * the same order, and CREATOR rebuilds instances from a Parcel.
 */
package com.torvizo.wkcast.live

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.orm.dsl.Ignore
import com.torvizo.wkcast.dbmodel.WkSugarRecord

class LiveModel() : WkSugarRecord(), Parcelable {
    var liveName: String = ""
    var liveIcon: String = ""
    var livePlayUrl: String = ""
    var liveCurrentShow: String = ""
    var liveId: String = ""
    var livePlayUrlList = ArrayList<LivePlayUrl>()
    /**
     * Sugar ORM's Ignore keeps type out of stored columns, so a record loaded from storage has
     * LIVE_TYPE; type is still written to the Parcel.
     */
    @Ignore
    var type = LIVE_TYPE
    var isValid = false
    var playerCount = 0

    /**
     * Reads in writeToParcel's exact order: five strings, the isValid byte, playerCount, the URL
     * list, then type. Any mismatch shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        liveName = parcel.readString()
        liveIcon = parcel.readString()
        livePlayUrl = parcel.readString()
        liveCurrentShow = parcel.readString()
        liveId = parcel.readString()
        isValid = parcel.readByte() != 0.toByte()
        playerCount = parcel.readInt()
        parcel.readList(livePlayUrlList, LivePlayUrl::class.java.classLoader)
        type = parcel.readInt()
    }

    constructor(liveName: String, liveIcon: String, livePlayUrlList: ArrayList<LivePlayUrl>, liveCurrentShow: String,
                liveId: String, type: Int) : this() {
        this.liveName = liveName
        this.liveIcon = liveIcon
        this.liveCurrentShow = liveCurrentShow
        this.liveId = liveId
        this.livePlayUrlList = livePlayUrlList
        this.type = type
    }

    /**
     * Sets only the single play URL, so livePlayUrlList stays empty and type stays LIVE_TYPE.
     */
    constructor(liveName: String, liveIcon: String, livePlayUrl: String, liveCurrentShow: String,
                liveId: String) : this() {
        this.liveName = liveName
        this.liveIcon = liveIcon
        this.livePlayUrl = livePlayUrl
        this.liveCurrentShow = liveCurrentShow
        this.liveId = liveId
    }

    /**
     * Checks only for a non-empty id; the name and URLs are not checked.
     */
    fun checkRight() = !TextUtils.isEmpty(liveId)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(liveName)
        parcel.writeString(liveIcon)
        parcel.writeString(livePlayUrl)
        parcel.writeString(liveCurrentShow)
        parcel.writeString(liveId)
        parcel.writeByte(if (isValid) 1 else 0)
        parcel.writeInt(playerCount)
        parcel.writeList(livePlayUrlList)
        parcel.writeInt(type)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LiveModel> {
        override fun createFromParcel(parcel: Parcel): LiveModel {
            return LiveModel(parcel)
        }

        override fun newArray(size: Int): Array<LiveModel?> {
            return arrayOfNulls(size)
        }
    }
}
