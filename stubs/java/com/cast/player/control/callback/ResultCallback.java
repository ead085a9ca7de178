// Stand-in for the cast player-control library (not served): the result callback of a control command.
package com.cast.player.control.callback;

public interface ResultCallback<T> {
}
