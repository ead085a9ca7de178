package com.torvizo.wkcast.event.model

/** Posted on SharedHolder when the live history changed; the home page rebuilds its live row. */
class LiveChangedEvent
