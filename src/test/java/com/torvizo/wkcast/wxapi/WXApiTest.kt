package com.torvizo.wkcast.wxapi

import com.tencent.mm.opensdk.modelpay.PayReq
import com.torvizo.wkcast.CastApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WXApiTest {
    @Test
    fun withoutWeChatInstalledNothingCanBePaidAndOnlyTheLatestLoginStateCounts() {
        assertFalse(WXApi.canPayWithWeixin())
        WXApi.init(CastApplication.getInstance())
        assertFalse(WXApi.canPayWithWeixin())
        WXApi.login("follow", "6.00")
        assertEquals("", WXApi.getFollowingActionDescription("6.00|||0.5"))
        WXApi.requestWeixinPay(PayReq())
    }
}
