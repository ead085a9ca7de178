/* Stand-in for SVProgressHUD (com.bigkoo.svprogresshud, not served): a small dialog with a spinner and a status text.
 * ClearCancel leaves the page behind undimmed and lets a tap outside cancel the HUD. */
package com.bigkoo.svprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {
    public enum SVProgressHUDMaskType { ClearCancel }

    private final Dialog dialog;

    public SVProgressHUD(Context context) {
        dialog = new Dialog(context);
    }

    public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
        Context context = dialog.getContext();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 48, 48, 48);
        box.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(status);
        box.addView(text);
        dialog.setContentView(box);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
