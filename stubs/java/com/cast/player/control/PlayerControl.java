// Stand-in for the cast player-control library (not served): the player-control interface CastDevice
// implements, with its state, progress and their callbacks.
package com.cast.player.control;

import com.cast.player.control.callback.ResultCallback;

public interface PlayerControl {
    Capability.Priority getPriority();

    void play(ResultCallback<Object> callback);

    void pause(ResultCallback<Object> callback);

    void stop(ResultCallback<Object> callback);

    void seek(long position, ResultCallback<Object> callback);

    void getState(StateCallback callback);

    void getProgress(ProgressCallback callback);

    PlayerControl getControl();

    enum State { Idle, Buffering, Finished, Paused, Playing, Unknown }

    interface StateCallback {
        void onState(State state);
    }

    interface ProgressCallback {
        void onProgress(Progress progress);
    }

    class Progress {
        public long position;
        public long duration;

        public Progress(long position, long duration) {
            this.position = position;
            this.duration = duration;
        }
    }
}
