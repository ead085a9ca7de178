package com.torvizo.wkcast.net

/** The home page's row types (its adapter allows up to 8). */
object ViewType {
    fun header() = 0
    fun net() = 1
    fun live() = 2
    fun title() = 3
    fun video() = 4
    fun videoH() = 5
}
