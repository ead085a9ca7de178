package com.torvizo.wkcast.util;

import android.content.Context;
import android.content.res.ColorStateList;

public final class ColorUtil {
    private ColorUtil() {
    }

    /** Text colours of a checkable: endColor when checked or pressed, startColor otherwise. */
    public static ColorStateList getTextColors(Context context, int startColor, int endColor) {
        return new ColorStateList(new int[][]{
                {android.R.attr.state_checked}, {android.R.attr.state_pressed}, {}},
                new int[]{endColor, endColor, startColor});
    }
}
