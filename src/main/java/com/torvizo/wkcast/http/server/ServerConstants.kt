package com.torvizo.wkcast.http.server

/**
 * server端默认端口号
 */
const val DEFAULT_PORT = 12115
