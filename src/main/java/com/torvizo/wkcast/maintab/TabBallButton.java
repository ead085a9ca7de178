/*
 * Provides a centred, clickable radio button for the tab bar that can draw a small text badge over
 * its upper area. setTabMark stores the badge text and redraws. onDraw paints the badge only while
 * that text is non-empty. updateTextColor swaps in a colour list built from the start and end
 * colours.
 */
package com.torvizo.wkcast.maintab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import com.torvizo.wkcast.R;
import com.torvizo.wkcast.util.ColorUtil;

public class TabBallButton extends AppCompatRadioButton {

    private Context context;

    private String tabMark;

    private Paint markPaint;

    private int startColor;
    private int endColor;
    private int ballColor;
    private int ballRadius;
    private int ballOffset;

    public TabBallButton(Context context) {
        this(context, null);
    }

    public TabBallButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textStyle);
    }

    public TabBallButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        this.context = context;
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // The badge circle is centred at two thirds of the width and one fifth of the height,
        // using int division; for a 90 by 50 button that is (60, 10). The text is centred on the
        // same x, with its baseline radius / 2 below the circle's centre.
        if (!TextUtils.isEmpty(tabMark)) {
            float fontSize = context.getResources().getDimension(R.dimen.launcher_tab_text_size);
            int radius = (int)context.getResources().getDimension(R.dimen.launcher_tab_circle_size);
            markPaint.setColor(context.getResources().getColor(R.color.video_details_tucao_count_red));
            canvas.drawCircle(getWidth() * 2 / 3, getHeight() / 5, radius, markPaint);
            markPaint.setColor(context.getResources().getColor(android.R.color.white));
            markPaint.setTextSize(fontSize);
            markPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(tabMark, getWidth() * 2 / 3, getHeight() / 5 + radius / 2, markPaint);
        }
    }

    public void setTabMark(String mark) {
        tabMark = mark;
        invalidate();
    }

    public void updateTextColor() {
        // Keeps the current text colours unless both colours hold a value other than 0 and -1.
        if (startColor == -1 || startColor == 0 || endColor == -1 || endColor == 0) {
            return;
        }
        setTextColor(ColorUtil.getTextColors(context, startColor, endColor));
    }

}
