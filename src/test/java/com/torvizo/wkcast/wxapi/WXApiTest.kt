package com.torvizo.wkcast.wxapi

import com.torvizo.wkcast.CastApplication
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WXApiTest {
    @Test
    fun withoutWeChatInstalledNothingCanBePaid() {
        assertFalse(WXApi.canPayWithWeixin())
        WXApi.init(CastApplication.getInstance())
        assertFalse(WXApi.canPayWithWeixin())
    }
}
