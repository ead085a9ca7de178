package com.torvizo.wkcast.ad.chuanshanjia.dislike;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.bytedance.sdk.openadsdk.dislike.TTDislikeListView;
import com.torvizo.wkcast.R;

import java.util.ArrayList;
import java.util.List;

public class CustomDislikeDialog extends TTDislikeDialogAbstract {

    /**
     * Never null after construction, because buildWords returns a new list even for null input.
     */
    final List<FilterWord> words;
    private OnWordSelectedListener listener;

    public CustomDislikeDialog(@NonNull Context context, List<FilterWord> words) {
        super(context);
        this.words = buildWords(words);
    }

    public void setOnWordSelectedListener(OnWordSelectedListener listener) {
        this.listener = listener;
    }

    // Flattens words with second-level options into a single list.
    private List<FilterWord> buildWords(List<FilterWord> wordList) {
        // Recursive flattening: [A with options B and C, D] becomes [B, C, D]. A parent with
        // second options is replaced by its leaves and never shown itself. Deeper nesting is
        // flattened the same way.
        List<FilterWord> words = new ArrayList<>();
        if (wordList != null) {
            for (FilterWord word : wordList) {
                if (word.hasSecondOptions()) {
                    words.addAll(buildWords(word.getOptions()));
                } else {
                    words.add(word);
                }
            }
        }
        return words;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This id must exist in dlg_dislike_custom and match getTTDislikeListViewIds. Otherwise
        // the lookup yields null and setAdapter throws.
        TTDislikeListView listView = findViewById(R.id.lv_dislike_custom);
        listView.setAdapter(new DislikeAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The dialog closes before the listener runs, whether or not a listener is set.
                CustomDislikeDialog.this.dismiss();
                if (listener != null) {
                    FilterWord word = null;
                    // Any failure reading the item is swallowed, so the listener can receive a
                    // null word.
                    try {
                        word = (FilterWord) adapterView.getAdapter().getItem(i);
                    } catch (Throwable e) {}
                    listener.onWordSelected(word);
                }
            }
        });
    }

    @Override
    public int[] getTTDislikeListViewIds() {
        return new int[]{R.id.lv_dislike_custom};
    }

    @Override
    public int getLayoutId() {
        return R.layout.dlg_dislike_custom;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return null;
    }

    public interface OnWordSelectedListener {
        void onWordSelected(FilterWord word);
    }

    class DislikeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return words == null ? 0 : words.size();
        }

        @Override
        public Object getItem(int i) {
            return words == null ? null : words.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh TextView is built on every call and the recycled view argument is ignored.
            // The padding values are pixels.
            FilterWord word = (FilterWord) getItem(i);
            TextView tv = new TextView(getContext());
            tv.setPadding(40, 40, 40,40);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);
            // The word comes from the flattened list, so it is a leaf option.
            tv.setText(word.getName());
            return tv;
        }
    }

}
