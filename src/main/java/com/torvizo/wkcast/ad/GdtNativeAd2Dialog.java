/*
 * Shows an express ad, already prepared by a NativeExpressAdWrapper, inside a non-cancelable
 * dialog with no title and a transparent background. The wrapper must be passed to setBinder
 * before the view is created. Without it, the dialog closes itself shortly after it appears. A
 * visibility event is posted through the shared holder on create (true) and on destroy (false), so
 * other components can react while the ad is on screen. The close controls and the missing-wrapper
 * path all end in dismissAllowingStateLoss, which empties the ad container, notifies the listener
 * and drops the wrapper.
 */
package com.torvizo.wkcast.ad;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.WkDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvizo.wkcast.R;
import com.torvizo.wkcast.RouterUtils;
import com.torvizo.wkcast.analytics.Analytics;
import com.torvizo.wkcast.event.AdVisibilityEvent;
import com.torvizo.wkcast.event.SharedHolder;
import com.torvizo.wkcast.util.SharedPrefsHelper;

import java.util.Random;

public class GdtNativeAd2Dialog extends WkDialogFragment implements View.OnClickListener {

    /**
     * Set by setBinder and read once, in onCreateView. It is nulled on dismissal and is not kept
     * in the fragment arguments, so a dialog recreated from saved state starts without a wrapper
     * and closes itself.
     */
    private NativeExpressAdWrapper binder = null;

    /**
     * Container that the wrapper renders into; it is kept so dismissal can remove the rendered
     * views.
     */
    private ViewGroup adLayout;

    private GdtNativeAd2DialogListener listener;

    public static GdtNativeAd2Dialog newInstance() {
        return new GdtNativeAd2Dialog();
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        // The title feature has to be requested before the dialog content is set. The transparent
        // background lets the layout's own shape show in place of the default dialog frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart so the back key and taps outside do not close the dialog. Within this
        // class, the dialog is dismissed only by the close controls and the missing-wrapper path.
        setCancelable(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the false event posted in onDestroy.
        SharedHolder.getInstance().post(new AdVisibilityEvent(true));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_gdt_native_ad2, container, false);
        Log.i("jdoe", "GDT Native AD show");
        ImageView adClose = rootView.findViewById(R.id.ad_close_btn);
        TextView adCloseTv = rootView.findViewById(R.id.tv_ad_close);
        // One time in four the text close button is shown instead of the icon
        Random random = new Random();
        // The two variants behave differently on tap. In onClick, the text button also logs an
        // event, opens another page and writes a preference.
        if (random.nextInt(4) == 2) {
            adCloseTv.setVisibility(View.VISIBLE);
            adClose.setVisibility(View.GONE);
            adCloseTv.setOnClickListener(this);
        } else {
            adClose.setVisibility(View.VISIBLE);
            adCloseTv.setVisibility(View.GONE);
            adClose.setOnClickListener(this);
        }
        adLayout = rootView.findViewById(R.id.ad_layout);
        // With no wrapper, the dismissal is posted on the container and runs 100 ms later, rather
        // than during view creation.
        if (binder != null) {
            binder.showAd(adLayout);
        } else {
            adLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GdtNativeAd2Dialog.this.dismissAllowingStateLoss();
                }
            }, 100);
        }
        return rootView;
    }

    /**
     * Only takes effect if called before onCreateView runs; a later call does not change an ad
     * already shown.
     */
    public void setBinder(NativeExpressAdWrapper binder) {
        this.binder = binder;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_layout:
                this.dismissAllowingStateLoss();
                break;
            case R.id.ad_close_btn:
                this.dismissAllowingStateLoss();
                break;
            // Dismisses first, then records the analytics event, routes to "/page/pay" and stores
            // true under MAIN_AD_SWITCH in shared preferences.
            case R.id.tv_ad_close:
                this.dismissAllowingStateLoss();
                Analytics.onEvent(getActivity(), "CLOSE_AD_INTERSTITIAL_AD_CLICK");
                RouterUtils.PageRouter.openPage("/page/pay", getActivity());
                SharedPrefsHelper.putPreference(getActivity(), "MAIN_AD_SWITCH", true);
                break;
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Ad views are detached before the fragment goes away, and the listener is told before
        // super dismisses.
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
        if (listener != null) {
            listener.onDismiss();
        }
        binder = null;
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedHolder.getInstance().post(new AdVisibilityEvent(false));
    }

    public void showIfNotShown(FragmentManager manager) {
        // The lookup uses the same tag as show, so if a fragment with that tag is already added,
        // this call does nothing.
        Fragment prev = manager.findFragmentByTag("GdtNativeAd2Dialog");
        if (prev == null) {
            super.show(manager, "GdtNativeAd2Dialog");
        }
    }

    public void setListener(GdtNativeAd2DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks registered through setListener; onDismiss fires from
     * dismissAllowingStateLoss.
     */
    public interface GdtNativeAd2DialogListener {
        void onDismiss();
        void onCloseClicked();
    }
}
