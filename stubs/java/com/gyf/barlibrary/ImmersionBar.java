/* Stand-in for ImmersionBar (com.gyf.barlibrary, not served): colours the status bar of an activity's window. */
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ImmersionBar {
    private final Activity activity;
    private int color = Color.TRANSPARENT;
    private float alpha;
    private boolean darkFont;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar statusBarColor(int colorRes) {
        color = activity.getResources().getColor(colorRes);
        return this;
    }

    public ImmersionBar transparentStatusBar() {
        color = Color.TRANSPARENT;
        return this;
    }

    /** How much the bar is darkened (0 leaves the colour as it is). */
    public ImmersionBar statusBarAlpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean darkFont, float alpha) {
        this.darkFont = darkFont;
        if (darkFont && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.alpha = alpha;
        }
        return this;
    }

    /**
     * This stub only tints the bar and sets the font flag, calling setStatusBarColor, which needs
     * API 21; ImmersionBar itself also lays the content out under the status bar and supports API
     * 19 through a view of its own.
     */
    public void init() {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int dark = Math.round(alpha * 255);
        window.setStatusBarColor(Color.argb(Color.alpha(color),
                Color.red(color) * (255 - dark) / 255, Color.green(color) * (255 - dark) / 255,
                Color.blue(color) * (255 - dark) / 255));
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(darkFont ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void destroy() {
    }
}
