/*
 * After the rows are drawn, draws the section header of the first visible row on top of them, so
 * it covers whatever row sits at the top. Nothing is drawn unless getAdapter() itself returns a
 * PinnedHeaderAdapter and at least one row is laid out.
 */
package com.torvizo.wkcast.widget.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView over a PinnedHeaderAdapter that keeps the header of the top section drawn at its top;
 * the next section's header pushes it up as it arrives.
 */
public class PinnedHeaderListView extends ListView {
    private View pinnedHeader;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedHeaderAdapter) || getChildCount() == 0) {
            return;
        }
        PinnedHeaderAdapter sections = (PinnedHeaderAdapter) adapter;
        int first = getFirstVisiblePosition();
        // The previous pinned view is passed back as convertView, so the adapter can rebind it
        // instead of inflating a new one on every frame.
        pinnedHeader = sections.getHeaderView(sections.getSectionForPosition(first), pinnedHeader, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedHeader.layout(0, 0, width, pinnedHeader.getMeasuredHeight());
        int top = 0;
        if (getChildCount() > 1 && sections.isSectionHeader(first + 1)) {
            // If the header is 40 px tall and the next header's top is at 25, top becomes -15 and
            // the pinned header is pushed up; if the next header is at 60, min keeps top at 0.
            top = Math.min(0, getChildAt(1).getTop() - pinnedHeader.getHeight());
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        pinnedHeader.draw(canvas);
        canvas.restore();
    }
}
