/*
 * Builds an own-operated ad from the first entry of the slot's list in the ad config. The ad
 * counts as valid only when it has an image. Showing and tapping it log events under its position,
 * and a tap opens its url with ACTION_VIEW. It can be parceled: the Parcel constructor reads the
 * same ten fields, in the same order, that writeToParcel writes.
 */
package com.torvizo.wkcast.ad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.View;

import com.torvizo.wkcast.analytics.Analytics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An own-operated ad whose content comes with the ad config (first entry of the slot's list:
 * title, desc, image, icon, btntext, url, addata). A click opens its url.
 */
public class SelfFloatAd extends BaseNativeAd {
    public String adPosition;

    /**
     * With data null or empty, all text fields stay null, so isValid is false.
     */
    public SelfFloatAd(String id, String position, JSONArray data) {
        this.slotId = id;
        this.adSource = AdEntry.SELF_OPERATION_SOURCE;
        this.adPosition = position;
        // Only the first entry is read, and later entries are ignored. org.json's optString gives
        // "" for a missing key, so a missing "image" also makes the ad invalid.
        JSONObject first = data == null ? null : data.optJSONObject(0);
        if (first != null) {
            title = first.optString("title");
            description = first.optString("desc");
            imageUrl = first.optString("image");
            iconUrl = first.optString("icon");
            buttonText = first.optString("btntext");
            clickUrl = first.optString("url");
            adData = first.optString("addata");
        }
    }

    @Override
    public boolean isValid() {
        // The decision rests on the image alone, not on the base class's isReady chain.
        return !TextUtils.isEmpty(imageUrl);
    }

    @Override
    public void onAdShown(Activity activity, View view) {
        Analytics.onEvent(activity, "self_ad_show", adPosition);
    }

    @Override
    public void onAdClicked(Activity activity, View view) {
        Analytics.onEvent(activity, "self_ad_click", adPosition);
        // The base report() passes a null activity. In that case only the event is logged and
        // nothing opens.
        if (activity != null && !TextUtils.isEmpty(clickUrl)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
        }
    }

    /**
     * Reads must follow writeToParcel's order field for field. Fields outside these ten, such as
     * deepLink, do not survive parceling.
     */
    protected SelfFloatAd(Parcel in) {
        slotId = in.readString();
        adSource = in.readString();
        adPosition = in.readString();
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        iconUrl = in.readString();
        buttonText = in.readString();
        clickUrl = in.readString();
        adData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slotId);
        dest.writeString(adSource);
        dest.writeString(adPosition);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(iconUrl);
        dest.writeString(buttonText);
        dest.writeString(clickUrl);
        dest.writeString(adData);
    }

    /**
     * Recreates a SelfFloatAd from a Parcel through the protected constructor.
     */
    public static final Creator<SelfFloatAd> CREATOR = new Creator<SelfFloatAd>() {
        @Override
        public SelfFloatAd createFromParcel(Parcel in) {
            return new SelfFloatAd(in);
        }

        @Override
        public SelfFloatAd[] newArray(int size) {
            return new SelfFloatAd[size];
        }
    };
}
