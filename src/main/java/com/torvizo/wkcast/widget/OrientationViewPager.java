/*
 * Relays two ViewPager events to one callback that can be replaced: a page becoming selected, and
 * scrolling coming to rest. The constructor installs a single page-change listener that reads the
 * callback field on every event. The callback can therefore be set at any time after construction,
 * and events that arrive while it is null are dropped.
 */
package com.torvizo.wkcast.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** A ViewPager that tells its callback when a page is selected and when a scroll has settled on a page. */
public class OrientationViewPager extends ViewPager {
    private ChangeViewCallback changeViewCallback;

    public interface ChangeViewCallback {
        void onScrollFinished(int currentItem);

        void onPageSelected(int position);
    }

    public OrientationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (changeViewCallback != null) changeViewCallback.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Reports getCurrentItem() as it stands at the moment scrolling stops.
                if (state == SCROLL_STATE_IDLE && changeViewCallback != null) {
                    changeViewCallback.onScrollFinished(getCurrentItem());
                }
            }
        });
    }

    public void setChangeViewCallback(ChangeViewCallback callback) {
        changeViewCallback = callback;
    }
}
