/*
 * Wraps the WeChat open SDK in one shared object holding a single IWXAPI. Until init runs, api is
 * null, so the pay check returns false and requests are skipped. login remembers the state it
 * sends, and getFollowingActionDescription matches a returned state against it to recover the
 * caller's description.
 */
package com.torvizo.wkcast.wxapi

import android.content.Context
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.security.SecureRandom

object WXApi {
    const val WX_APP_ID = "YOUR_WX_APP_ID"
    const val WX_APP_KEY = "YOUR_WX_APP_ID"
    const val STATE_SPLITTER = "|||"
    /**
     * Holds the state of the most recent login only; each login call overwrites it.
     */
    private var loginState = ""

    var api: IWXAPI? = null

    fun init(context: Context) {
        api = WXAPIFactory.createWXAPI(context.applicationContext, WX_APP_ID)
        api?.registerApp(WX_APP_ID)
    }

    fun canPayWithWeixin(): Boolean {
        return api?.let {
            if(!it.isWXAppInstalled) {
                return false
            } else if(it.wxAppSupportAPI <= Build.PAY_SUPPORTED_SDK_INT) {
                // WeChat versions up to this API level cannot pay
                return false
            }
            return true
        } ?: false
    }

    fun login(followActionDescription: String, price: String) {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // For example, the description "follow" gives a state like "follow|||0.42"; the random
        // suffix makes each state differ.
        loginState = followActionDescription + STATE_SPLITTER + SecureRandom().nextDouble()
        req.state = loginState
        api?.sendReq(req)
    }

    fun getFollowingActionDescription(state: String): String {
        // Any state other than the latest login's yields an empty string; otherwise returns the
        // description segment before STATE_SPLITTER.
        if (state == loginState) {
            // The first splitter ends the description, so a description that itself contains "|||"
            // comes back cut short.
            return state.substringBefore(STATE_SPLITTER, "")
        }
        return ""
    }


    fun requestWeixinPay(request: PayReq) {
        api?.let {
            it.sendReq(request)
        }
    }
}
