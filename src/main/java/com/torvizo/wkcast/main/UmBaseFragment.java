/*
 * The visible flag is shared by onResume, onPause and setUserVisibleHint, so whichever path
 * changes visibility first reports it and the others find the flag already set.
 */
package com.torvizo.wkcast.main;

import android.support.v4.app.Fragment;

import com.torvizo.wkcast.analytics.Analytics;

/**
 * Reports page start and end to Analytics once per visible period, whether visibility changes
 * through the lifecycle or through setUserVisibleHint.
 */
public abstract class UmBaseFragment extends Fragment {

    /**
     * True between a reported page start and its matching end; each report checks it so starts and
     * ends stay paired.
     */
    boolean visible = false;

    @Override
    public void onResume() {
        super.onResume();
        boolean userVisibleHint = getUserVisibleHint();
        // A setUserVisibleHint(true) that arrived before resume has already set visible and
        // reported, so no second start is sent.
        if (visible != userVisibleHint) {
            onFragmentShow();
        }
        visible = userVisibleHint;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (visible) {
            onFragmentHide();
        }
        // Reset so the next resume can report a new start.
        visible = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !visible) {
            onFragmentShow();
            visible = true;
        } else if (visible && !isVisibleToUser) {
            onFragmentHide();
            visible = false;
        }
    }

    protected void onFragmentShow() {
        String pageName = getStatePageName();
        Analytics.onPageStart(getActivity(), pageName);
    }

    protected void onFragmentHide() {
        String pageName = getStatePageName();
        Analytics.onPageEnd(getActivity(), pageName);
    }

    public boolean isFragmentVisible() {
        return visible;
    }

    public abstract String getStatePageName();
}
