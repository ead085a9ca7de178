package com.torvizo.wkcast.event;

/**
 * Posted on SharedHolder when a home ad dialog shows (true) or goes (false); the home page then
 * offers no other popup.
 */
public class AdVisibilityEvent {
    private final boolean visible;

    public AdVisibilityEvent(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
