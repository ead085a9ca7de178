/* Stand-in for the Tencent XG push SDK (com.tencent.android.tpush, not served): a notification that was shown. */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
