/*
 * Groups string constants that name ad source types, plus an app ID.
 */
package com.torvizo.wkcast.ad

object ADConstants {
    const val AD_TYPE_GDT_AD = "gdt_sdk"
    const val AD_TYPE_CSJ_AD = "csj_sdk"
    const val GDT_APPID="YOUR_GDT_APP_ID"
    const val AD_TYPE_TUIA = "tuia_sdk"
}
