package com.torvizo.wkcast.browser.action

/** The bar shows the page's title (SHOW) or takes input (INPUT). */
enum class AddressStatus { UNKNOWN, SHOW, INPUT }

/** What the field holds. */
enum class AddressEditStatus { HAS_NOTHING, HAS_URL, HAS_WORDS }
