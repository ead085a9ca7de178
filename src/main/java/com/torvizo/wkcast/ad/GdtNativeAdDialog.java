/*
 * Shows a BaseNativeAd's title, description, button text, main image and icon in a non-cancelable
 * dialog with no title and a transparent background. The ad travels as a Parcelable in the
 * fragment arguments and is read back in onCreate, so it survives recreation by the fragment
 * manager. onCreateView fills the views and reports an exposure to the ad. A tap on the ad body
 * reports a click and closes the dialog. Every dismissal goes through dismissAllowingStateLoss,
 * which advances the ad to its next item and notifies the listener.
 */
package com.torvizo.wkcast.ad;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.WkDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torvizo.wkcast.R;
import com.torvizo.wkcast.event.AdVisibilityEvent;
import com.torvizo.wkcast.event.SharedHolder;

import java.util.Random;

public class GdtNativeAdDialog extends WkDialogFragment implements View.OnClickListener {
    /**
     * Key under which newInstance stores the ad and onCreate reads it.
     */
    private final static String AD_DATA_KEY = "AD_DATA";

    private BaseNativeAd ad;

    private GdtNativeAdDialogListener listener;

    /**
     * Passing the ad through arguments, not a setter, lets the fragment manager restore it after
     * recreation.
     */
    public static GdtNativeAdDialog newInstance(@NonNull BaseNativeAd ad) {
        GdtNativeAdDialog dialog = new GdtNativeAdDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(AD_DATA_KEY, ad);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        setCancelable(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedHolder.getInstance().post(new AdVisibilityEvent(true));
        // getArguments is null when the dialog was not built by newInstance; ad then stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            ad = bundle.getParcelable(AD_DATA_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_gdt_native_ad, container, false);
        // With no ad, the inflated layout is returned as is: no content and no click listeners.
        if (ad == null) return rootView;
        View adLayout = rootView.findViewById(R.id.ad_layout);
        // The exposure is reported as soon as the ad container exists, before the texts and images
        // are filled in.
        ad.onExposed(getActivity(), adLayout);

        adLayout.setOnClickListener(this);
        TextView desc = rootView.findViewById(R.id.ad_desc);
        TextView title = rootView.findViewById(R.id.ad_title);
        TextView btnText = rootView.findViewById(R.id.ad_btn);

        desc.setText(ad.description);
        title.setText(ad.title);
        btnText.setText(ad.buttonText);

        ImageView adIcon = rootView.findViewById(R.id.ad_icon);
        ImageView adImg = rootView.findViewById(R.id.ad_pic);

        // Glide ties both image loads to the activity's lifecycle.
        Glide.with(getActivity()).load(ad.imageUrl).into(adImg);
        Glide.with(getActivity()).load(ad.iconUrl).into(adIcon);

        ImageView adClose = rootView.findViewById(R.id.ad_close_btn);
        TextView adCloseTv = rootView.findViewById(R.id.tv_ad_close);
        // One time in four the text close button is shown instead of the icon
        Random random = new Random();
        // Only one of the two close controls gets a click listener, matching the one made visible.
        if (random.nextInt(4) == 2) {
            adCloseTv.setVisibility(View.VISIBLE);
            adClose.setVisibility(View.GONE);
            adCloseTv.setOnClickListener(this);
        } else {
            adClose.setVisibility(View.VISIBLE);
            adCloseTv.setVisibility(View.GONE);
            adClose.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_layout:
                // The click is reported first; the dismissal that follows then calls advance on
                // the same ad object.
                if (ad != null) {
                    ad.onClicked(getActivity(), v);
                }
                this.dismissAllowingStateLoss();
                break;
            case R.id.ad_close_btn:
                this.dismissAllowingStateLoss();
                break;
            case R.id.tv_ad_close:
                // The listener receives onDismiss from dismissAllowingStateLoss first, then
                // onCloseClicked. A listener therefore sees both calls, in that order.
                this.dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onCloseClicked();
                }
                break;
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Moves a multi-item ad to its next item for the next time it is shown. Example: a CSJAd
        // holding 3 items at index 2 wraps to index 0.
        if (ad != null) {
            ad.advance();
        }
        if (listener != null) {
            listener.onDismiss();
        }
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedHolder.getInstance().post(new AdVisibilityEvent(false));
    }

    /**
     * Shows under the fixed tag "gdt"; no lookup for an existing fragment with this tag is done
     * here.
     */
    public void show(FragmentManager manager) {
        super.show(manager, "gdt");
    }

    public void setListener(GdtNativeAdDialogListener listener) {
        this.listener = listener;
    }

    public interface GdtNativeAdDialogListener {
        void onDismiss();
        void onCloseClicked();
    }
}
