/*
 * Flattens sections into one list where each section gives a header row followed by its items, and
 * maps each flat position back to a section and an item index. Subclasses supply the counts, views
 * and items for each section. getCount, getItem, getItemId, getItemViewType and getView all rely
 * on this mapping, and locate walks the sections from the first one on every call.
 */
package com.torvizo.wkcast.widget.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list made of sections: each section is one header row followed by its items.
 * PinnedHeaderListView keeps the header of the top section drawn at the top.
 */
public abstract class PinnedHeaderAdapter extends BaseAdapter {
    /**
     * Two view types keep ListView from handing a header view to getItemView as convertView, or an
     * item view to getHeaderView.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getHeaderView(int section, View convertView, ViewGroup parent);

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            // The +1 is each section's header row, so sections with 2 and 3 items give 7 rows.
            count += getCountForSection(section) + 1;
        }
        return count;
    }

    /** The section of a row, and in [1] the row's place in it (-1 for the header). */
    private int[] locate(int position) {
        for (int section = 0; section < getSectionCount(); section++) {
            int rows = getCountForSection(section) + 1;
            if (position < rows) {
                // With counts 2 and 3, position 4 works out as follows: section 0 takes 3 rows,
                // leaving 1, which falls in section 1 as item 0.
                return new int[]{section, position - 1};
            }
            position -= rows;
        }
        // A position past the end reads as the last section's header, and with no sections the
        // section comes back as -1.
        return new int[]{getSectionCount() - 1, -1};
    }

    public int getSectionForPosition(int position) {
        return locate(position)[0];
    }

    public boolean isSectionHeader(int position) {
        return locate(position)[1] < 0;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? null : getItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? 0 : getItemId(at[0], at[1]);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return at[1] < 0 ? getHeaderView(at[0], convertView, parent) : getItemView(at[0], at[1], convertView, parent);
    }
}
