/* Stand-in for the Tencent XG push SDK (com.tencent.android.tpush, not served): what the user did with a notification
 * (action type 0 opened, 2 cleared). */
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final String title, content;
    private final long actionType;

    XGPushClickedResult(String title, String content, long actionType) {
        this.title = title;
        this.content = content;
        this.actionType = actionType;
    }

    public long getActionType() {
        return actionType;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [title=" + title + ", content=" + content + ", actionType=" + actionType + "]";
    }
}
