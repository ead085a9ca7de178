/* Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk, not served): base of a custom dislike dialog; shows the layout
 * the subclass names. */
package com.bytedance.sdk.openadsdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

public abstract class TTDislikeDialogAbstract extends Dialog {
    public TTDislikeDialogAbstract(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    public abstract int[] getTTDislikeListViewIds();

    public abstract int getLayoutId();

    public abstract ViewGroup.LayoutParams getLayoutParams();
}
