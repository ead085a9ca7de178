/* Stand-in for the Tencent XG push SDK (com.tencent.android.tpush, not served): a text (pass-through) message. */
package com.tencent.android.tpush;

public class XGPushTextMessage {
}
