/*
 * Pixel sizes come from the display metrics; dp2px rounds half up, so 3 dp at density 1.5 is 4.5,
 * giving 5.
 */
package com.torvizo.wkcast.util;

import android.content.Context;

public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
