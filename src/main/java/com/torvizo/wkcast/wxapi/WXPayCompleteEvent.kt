/*
 * Holds a trade ID and a changeable flag marking a requery.
 */
package com.torvizo.wkcast.wxapi

class WXPayCompleteEvent(val tradeID: String, var isRequery: Boolean)
