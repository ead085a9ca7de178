/*
 * Holds one SDK express ad for callers that expect a BaseNativeAd; getCurrentAd returns it. Its
 * parcel methods override those of the parcelable base type, writing the shared text fields,
 * placementId, source and index but not the express ad. The JSON constructor records only
 * placement details from the first entry. The SDK constructor sets currentAd directly and then
 * advances the index.
 */
package com.torvizo.wkcast.ad.chuanshanjia;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.torvizo.wkcast.ad.BaseNativeAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSJNativeExpressAd extends BaseNativeAd {
    public CSJNativeExpressAd(String placementId, String refer, JSONArray jsAds) {
        this.placementId = placementId;
        if (jsAds.length() > 0) {
            JSONObject jsonObject = jsAds.optJSONObject(0);
            if (jsonObject != null) {
                this.addata = jsonObject.optString("addata");
                this.rType = jsonObject.optInt("rType");
            }
        }
    }

    private List<TTNativeExpressAd> ads = new ArrayList<>();
    private TTNativeExpressAd currentAd;
    /**
     * Only advance and reset change this; currentAd is not derived from it.
     */
    private int index = -1;

    public CSJNativeExpressAd(TTNativeExpressAd ad, String placementId, String addata) {
        this.ads.add(ad);
        this.source = "csj_sdk";
        this.placementId = placementId;
        this.addata = addata;
        // Set before advance because advance here moves only the index.
        this.currentAd = ad;
        advance();
    }

    @Override
    public boolean isValid() {
        // Needs both the SDK object and all four display fields. A restored instance has no SDK
        // object, so it fails this check.
        return currentAd != null
                && !TextUtils.isEmpty(this.title)
                && !TextUtils.isEmpty(this.description)
                && !TextUtils.isEmpty(this.buttonText)
                && !TextUtils.isEmpty(this.imageUrl);
    }

    @Override
    public void reset() {
        // Drops the list and the SDK object together, so isValid is false afterwards.
        this.ads = new ArrayList<>();
        this.currentAd = null;
        this.index = -1;
    }

    public TTNativeExpressAd getCurrentAd() {
        return this.currentAd;
    }

    @Override
    public void onExposed(Activity activity, View view) {
    }

    @Override
    public void onClicked(Activity activity, View view) {
    }

    @Override
    public void advance() {
        // With the single item from the SDK constructor, the index alternates 0, 1 then back to 0
        // on each call and never passes the list size.
        index++;
        if (index >= ads.size()) {
            index = 0;
        }
    }

    private CSJNativeExpressAd(Parcel in) {
        this.title = in.readString();
        this.iconUrl = in.readString();
        this.description = in.readString();
        this.imageUrl = in.readString();
        this.buttonText = in.readString();
        this.extra1 = in.readString();
        this.extra2 = in.readString();
        this.placementId = in.readString();
        this.source = in.readString();

        // The read order must match writeToParcel.
        this.index = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.iconUrl);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
        dest.writeString(this.buttonText);
        dest.writeString(this.extra1);
        dest.writeString(this.extra2);
        dest.writeString(this.placementId);
        dest.writeString(this.source);
        dest.writeInt(this.index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CSJNativeExpressAd> CREATOR = new Parcelable.Creator<CSJNativeExpressAd>() {
        @Override
        public CSJNativeExpressAd createFromParcel(Parcel in) {
            return new CSJNativeExpressAd(in);
        }

        @Override
        public CSJNativeExpressAd[] newArray(int size) {
            return new CSJNativeExpressAd[size];
        }
    };

    @Override
    public boolean isReady() {
        // Always true; callers relying on readiness should check isValid or getCurrentAd.
        return true;
    }
}
