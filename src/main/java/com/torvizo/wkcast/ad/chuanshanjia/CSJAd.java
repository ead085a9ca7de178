/*
 * Adapts a list of SDK TTNativeAd items to the shared ad fields (title, description, button text,
 * icon and image URLs), cycling through them with advance. The SDK constructor copies the items
 * and loads the first one. The JSON constructor records only the placement and the first entry's
 * addata and rType, with no items. Parceling writes the display fields, placementId, source and
 * index, but not the SDK items or addata, so a restored instance carries its saved texts without
 * items.
 */
package com.torvizo.wkcast.ad.chuanshanjia;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.torvizo.wkcast.ad.BaseNativeAd;
import com.torvizo.wkcast.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSJAd extends BaseNativeAd implements Parcelable {
    public static final int AD_TYPE_0 = 0;
    public static final int AD_TYPE_1 = 1;
    public static final int AD_TYPE_2 = 2;
    public static final int AD_TYPE_3 = 3;
    public static final int AD_TYPE_4 = 4;
    public static final int AD_TYPE_5 = 5;

    private List<TTNativeAd> ads = new ArrayList<>();
    private TTNativeAd currentAd;
    /**
     * -1 means nothing is selected yet; the first advance moves it to 0.
     */
    private int index = -1;

    public CSJAd(String placementId, String refer, JSONArray jsAds) {
        this.placementId = placementId;
        // Only the first JSON entry is read. An empty array leaves addata and rType unset.
        if (jsAds.length() > 0) {
            JSONObject jsonObject = jsAds.optJSONObject(0);
            if (jsonObject != null) {
                this.addata = jsonObject.optString("addata");
                this.rType = jsonObject.optInt("rType");
            }
        }
    }

    public CSJAd(List<TTNativeAd> ads, String placementId, String addata) {
        this.ads.addAll(ads);
        this.source = "csj_sdk";
        this.placementId = placementId;
        this.addata = addata;
        try {
            // Any exception thrown by the SDK getters is logged. The fields keep whatever was set
            // before the throw, which can leave isValid false.
            advance();
        } catch (Exception e) {
            Logger.log("error to get next Ad obj.");
        }
    }

    @Override
    public boolean isValid(){
        // iconUrl is not required here; that is why a failed icon read falls back to an empty
        // value instead of aborting.
        return !TextUtils.isEmpty(this.title)
                && !TextUtils.isEmpty(this.description)
                && !TextUtils.isEmpty(this.buttonText)
                && !TextUtils.isEmpty(this.imageUrl);
    }

    @Override
    public void reset() {
        // The item list is kept, so the next advance starts over from index 0 with the same items.
        this.currentAd = null;
        this.index = -1;
    }

    public TTNativeAd getCurrentAd() {
        return this.currentAd;
    }

    @Override
    public void onExposed(Activity activity, View view) {

    }

    @Override
    public void onClicked(Activity activity, View view) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void advance() {
        // Wraps at the end. Example: 3 items at index 2 gives 3, which resets to 0. With an empty
        // list, index becomes 0, the check below fails, and every field stays unchanged.
        index++;
        if (index >= ads.size()) {
            index = 0;
        }
        if (index < ads.size()) {
            this.currentAd = ads.get(index);
            try {
                // Any failure while reading the icon, including a null icon object, is caught and
                // leaves iconUrl empty.
                this.iconUrl = currentAd.getIcon().getImageUrl();
            } catch (Exception e) {
                this.iconUrl = "";
            }

            List<TTImage> imgs = currentAd.getImageList();
            // One image is picked at random. With no images, imageUrl is empty.
            if (imgs.size() > 0) {
                // A new random image is chosen on each advance, so the same item can show a
                // different picture each time it comes around.
                this.imageUrl = imgs.get(new Random().nextInt(imgs.size())).getImageUrl();
            } else {
                this.imageUrl = "";
            }
            this.title = this.currentAd.getTitle();
            this.description = this.currentAd.getDescription();
            this.buttonText = this.currentAd.getButtonText();
        }
    }

    private CSJAd(Parcel in) {
        this.title = in.readString();
        this.iconUrl = in.readString();
        this.description = in.readString();
        this.imageUrl = in.readString();
        this.buttonText = in.readString();
        this.extra1 = in.readString();
        this.extra2 = in.readString();
        this.placementId = in.readString();
        this.source = in.readString();

        // The read order must match writeToParcel field for field.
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

    public static final Creator<CSJAd> CREATOR = new Creator<CSJAd>() {
        @Override
        public CSJAd createFromParcel(Parcel in) {
            return new CSJAd(in);
        }

        @Override
        public CSJAd[] newArray(int size) {
            return new CSJAd[size];
        }
    };
}
