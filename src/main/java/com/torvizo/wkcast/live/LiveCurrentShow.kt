/*
 * Pairs a live channel id with its current show text.
 */
package com.torvizo.wkcast.live

class LiveCurrentShow(var liveId: String, var currentShow: String)
