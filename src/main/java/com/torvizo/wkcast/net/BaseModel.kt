package com.torvizo.wkcast.net

/**
 * A row of the home page's list: its viewType (one of ViewType) picks the row's layout; a title row
 * also holds its text.
 */
open class BaseModel(var viewType: Int, private val title: String) {
    constructor() : this(0, "")

    fun getTitle(): String = title
}
