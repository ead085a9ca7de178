package com.torvizo.wkcast.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvizo.wkcast.R;

/**
 * The empty or error view of a page: a hint image, a hint text and, once a listener is set, a tappable
 * line under them (id empty_base_text_sub, the retry of the pages that load from the network).
 */
public class EmptyRelativeLayout extends RelativeLayout {
    private final ImageView hintImage;
    private final TextView hintText;
    private final TextView hintTextSub;

    public EmptyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_empty_base, this, true);
        hintImage = findViewById(R.id.empty_base_image);
        hintText = findViewById(R.id.empty_base_text);
        hintTextSub = findViewById(R.id.empty_base_text_sub);
    }

    public void setHintImage(int resId) {
        hintImage.setImageResource(resId);
    }

    public void setHintText(String text) {
        hintText.setText(text);
    }

    public void setHintText(int resId) {
        hintText.setText(resId);
    }

    public void setHintTextSubListener(View.OnClickListener listener) {
        hintTextSub.setVisibility(VISIBLE);
        hintTextSub.setOnClickListener(listener);
    }
}
