/*
 * Binds the sectioned song map and sorted section titles from MusicLoader to a pinned-header list.
 * setData replaces both and refreshes the list. The PinnedHeaderAdapter callbacks look up the
 * title by section and then the song list by title, returning empty counts or leaving a row
 * unbound when an index is out of range. Each song row shows title, artist and cover, carries its
 * Mp3Info as the tag of its container and sends taps to the activity.
 */
package com.torvizo.wkcast.pushlocalresource;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torvizo.wkcast.R;
import com.torvizo.wkcast.pushlocalresource.entity.Mp3Info;
import com.torvizo.wkcast.widget.pinnedheaderlistview.PinnedHeaderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 投屏到电视，音乐列表的adapter
 */
class PushLocalMusicAdapter extends PinnedHeaderAdapter {
    private static final String SECTION_KEY = "section";
    private static final String POSITION_KEY = "postition";
    private LayoutInflater inflater;
    private PushLocalMusicActivity activity;
    /**
     * Keyed by section title; expected to hold a list for each entry of sectionTitles, as
     * MusicLoader builds them.
     */
    private HashMap<String, ArrayList<Mp3Info>> sections;
    private List<String> sectionTitles;

    PushLocalMusicAdapter(PushLocalMusicActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Keeps references to the caller's map and list rather than copies, so later changes to them
     * show on the next refresh.
     */
    public void setData(HashMap<String, ArrayList<Mp3Info>> songs, List<String> sectionNames) {
        this.sections = songs;
        this.sectionTitles = sectionNames;
        notifyDataSetChanged();
    }

    @Override
    public int getSectionCount() {
        if (null != sectionTitles) {
            return sectionTitles.size();
        } else
            return 0;
    }

    @Override
    public int getCountForSection(int section) {
        if (sectionTitles != null
                && sectionTitles.size() > section) {
            String key = sectionTitles.get(section);
            if (sections.containsKey(key)
                    && sections.get(key) != null)
                return sections.get(key).size();
        }
        return 0;
    }


    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        // New rows are inflated once and keep their views in an ItemHolder tag; recycled rows
        // reuse that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, parent, false);
            convertView.setTag(new ItemHolder(convertView));
        }
        ItemHolder holder = (ItemHolder) convertView.getTag();

        if (sectionTitles != null
                && sectionTitles.size() > section) {
            String key = sectionTitles.get(section);
            ArrayList<Mp3Info> songs = sections.get(key);
            if (songs != null
                    && songs.size() > position
                    ) {
                Mp3Info song = songs.get(position);
                if (song != null) {
                    // An empty artist or title hides the view with INVISIBLE rather than GONE, so
                    // the row keeps its layout.
                    if (TextUtils.isEmpty(song.artist)) {
                        holder.singerView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.singerView.setVisibility(View.VISIBLE);
                        holder.singerView.setText(song.artist);
                    }

                    // albumArtUri may be a media content URI, a cached file URI or "";
                    // default_music shows until an image is loaded.
                    Glide.with(activity)
                            .load(song.albumArtUri)
                            .placeholder(R.drawable.default_music)
                            .into(holder.picView);
                    if (TextUtils.isEmpty(song.title)) {
                        holder.nameView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.nameView.setVisibility(View.VISIBLE);
                        holder.nameView.setText(song.title);
                    }

                    // The tapped song reaches the activity's click handler as the container's tag,
                    // since getItem returns null and gives no lookup.
                    holder.container.setTag(song);
                    holder.container.setOnClickListener(activity);

                    // The last row of each section hides its divider and other rows show it, which
                    // also resets recycled rows.
                    if (position == songs.size() - 1)//最后一个没有线
                        holder.divider.setVisibility(View.GONE);
                    else
                        holder.divider.setVisibility(View.VISIBLE);

                }
            }
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int section, View convertView, ViewGroup parent) {
        // Header views are inflated and tagged with a HeaderHolder on first use, then recycled.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header_item, parent, false);
            convertView.setTag(new HeaderHolder(convertView));
        }
        // An out-of-range section hides the header view; an empty title leaves whatever text it
        // had.
        if (sectionTitles != null
                && sectionTitles.size() > section) {
            String key = sectionTitles.get(section);
            if (!TextUtils.isEmpty(key)) {
                HeaderHolder holder = (HeaderHolder) convertView.getTag();
                holder.titleView.setText(key);
            }
        } else
            convertView.setVisibility(View.GONE);
        return convertView;
    }


    /**
     * Always null, and getItemId always gives 0; rows carry their song as the container tag
     * instead.
     */
    @Override
    public Object getItem(int section, int position) {
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    private class ItemHolder {
        TextView nameView;
        ImageView picView;
        TextView singerView;
        ImageView pushView;
        View divider;
        View container;


        ItemHolder(View view) {
            nameView = view.findViewById(R.id.item_name);
            picView = view.findViewById(R.id.item_pic);
            singerView = view.findViewById(R.id.item_singer);
            pushView = view.findViewById(R.id.item_push_music);
            divider = view.findViewById(R.id.line);
            container = view.findViewById(R.id.layout);
        }
    }

    private class HeaderHolder {
        TextView titleView;


        HeaderHolder(View view) {
            titleView = view.findViewById(R.id.textItem);
        }
    }
}
