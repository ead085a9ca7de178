/* Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk, not served): a placeholder express ad; its view is a plain
 * coloured label naming the slot. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TTNativeExpressAd {
    private final Context context;
    private final String codeId;
    private View view;

    public TTNativeExpressAd(Context context, String codeId) {
        this.context = context;
        this.codeId = codeId;
    }

    public View getExpressAdView() {
        if (view == null) {
            TextView tv = new TextView(context);
            tv.setText("Ad " + codeId);
            tv.setGravity(Gravity.CENTER);
            tv.setMinHeight(200);
            tv.setBackgroundColor(Color.rgb(255, 200, 60));
            view = tv;
        }
        return view;
    }
}
