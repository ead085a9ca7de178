/*
 * Tests WXApi under Robolectric. canPayWithWeixin stays false both before and after init. The
 * state sent with the login request gives back the follow-up action text, but only for a state
 * that login built itself.
 */
package com.torvizo.wkcast.wxapi

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.torvizo.wkcast.CastApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WXApiTest {
    @Test
    fun withoutWeChatInstalledNothingCanBePaid() {
        assertFalse(WXApi.canPayWithWeixin())
        WXApi.init(CastApplication.getInstance())
        assertFalse(WXApi.canPayWithWeixin())
    }

    @Test
    fun theLoginStateCarriesTheFollowingActionDescription() {
        var sent: BaseReq? = null
        // The proxy records the request passed to sendReq and answers true to methods returning
        // boolean, null to all others.
        WXApi.api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            if (method.name == "sendReq") sent = args[0] as BaseReq
            if (method.returnType == Boolean::class.javaPrimitiveType) true else null
        } as IWXAPI
        WXApi.login("buy the year", "9.9")
        assertEquals("buy the year", WXApi.getFollowingActionDescription((sent as SendAuth.Req).state))
        assertEquals("", WXApi.getFollowingActionDescription("buy the year|||0.5"))
        // Resets the shared api field so later tests do not see the proxy.
        WXApi.api = null
    }
}
