/*
 * Negative numeric error codes shared across the wxapi package.
 */
package com.torvizo.wkcast.wxapi

const val ERROR_HTTP_CODE = -400
const val ERROR_INVALID_JSON = -401
