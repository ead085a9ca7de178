// Stand-in for ConnectSDK (not served): a service that plays a media URL.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.command.ServiceCommandError;

public interface MediaPlayer {
    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

    interface LaunchListener {
        void onSuccess(MediaLaunchObject mediaLaunchObject);

        void onError(ServiceCommandError error);
    }

    class MediaLaunchObject {
    }
}
