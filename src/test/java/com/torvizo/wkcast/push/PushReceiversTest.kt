/*
 * Checks that each push action string is routed to exactly one receiver, and that XG feedback
 * broadcasts for register, click and show results become "push_" Analytics log lines in the order
 * sent. feedback always sends the title "news" and token "t1", and events idles the main looper so
 * queued receivers have run before the log is read.
 */
package com.torvizo.wkcast.push

import android.content.Intent
import android.os.Looper
import com.tencent.android.tpush.XGPushBaseReceiver
import com.torvizo.wkcast.CastApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushReceiversTest {
    private val app get() = CastApplication.getInstance()

    /**
     * Simple class names of the receivers registered for the action.
     */
    private fun receivers(action: String) = shadowOf(app).getReceiversForIntent(Intent(action)).map { it.javaClass.simpleName }

    private fun events(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // Only lines starting with "push_" are kept, so other Analytics events do not disturb the
        // comparison.
        return ShadowLog.getLogsForTag("Analytics").map { it.msg }.filter { it.startsWith("push_") }
    }

    private fun feedback(type: Int, errorCode: Int = 0, actionType: Long = 0) = app.sendBroadcast(Intent("com.tencent.android.tpush.action.FEEDBACK")
        .putExtra("type", type).putExtra("errorCode", errorCode).putExtra("actionType", actionType).putExtra("title", "news").putExtra("token", "t1"))

    @Test
    fun eachSdksBroadcastReachesItsReceiverAndXgResultsAreLogged() {
        assertEquals(listOf("MiPushMessageReceiver"), receivers("com.xiaomi.mipush.RECEIVE_MESSAGE"))
        assertEquals(listOf("MeizuPushMessageReceiver"), receivers("com.meizu.flyme.push.intent.MESSAGE"))
        assertEquals(listOf("TXPushMessageReceiver"), receivers("com.tencent.android.tpush.action.PUSH_MESSAGE"))
        feedback(XGPushBaseReceiver.REGISTER)
        feedback(XGPushBaseReceiver.REGISTER, errorCode = 5)
        // actionType 0 logs an opened result, 2 logs a cleared line with the title and then a
        // cleared result, and 1 logs the click event with empty text.
        feedback(XGPushBaseReceiver.CLICKED, actionType = 0)
        feedback(XGPushBaseReceiver.CLICKED, actionType = 2)
        feedback(XGPushBaseReceiver.CLICKED, actionType = 1)
        feedback(XGPushBaseReceiver.SHOWED)
        val clicked = "XGPushClickedResult [title=news, content=null, actionType="
        // errorCode 5 turns the register result into the failure text that ends with 5.
        assertEquals(listOf("push_message_register_result: XGPushRegisterResult [token=t1]注册成功",
            "push_message_register_result: XGPushRegisterResult [token=t1]注册失败错误码：5",
            "push_message_notifaction_clicked_result: 通知被打开 :${clicked}0]",
            "push_message_cleared: news",
            "push_message_notifaction_clicked_result: 通知被清除 :${clicked}2]",
            "push_message_notifaction_clicked_result: ",
            "push_message_notifaction_showed_result"), events())
    }
}
