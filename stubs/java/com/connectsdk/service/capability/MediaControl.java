// Stand-in for ConnectSDK (not served): playback control of a service.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface MediaControl {
    void play();

    void pause();

    void seek(long position);

    void stop(ResponseListener<Object> listener);
}
