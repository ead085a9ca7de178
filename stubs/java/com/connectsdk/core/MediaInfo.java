// Stand-in for ConnectSDK (not served): what to play: URL, MIME type, title, description, duration.
package com.connectsdk.core;

public class MediaInfo {
    final String url;
    final String mimeType;
    String title;
    String description;
    long duration;

    MediaInfo(String url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getDuration() {
        return duration;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String url, String mimeType) {
            info = new MediaInfo(url, mimeType);
        }

        public Builder setTitle(String title) {
            info.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            info.description = description;
            return this;
        }

        public Builder setDuration(long duration) {
            info.duration = duration;
            return this;
        }

        /**
         * Each call returns the same instance, so later setter calls change it; ConnectSDK's build
         * creates a new MediaInfo.
         */
        public MediaInfo build() {
            return info;
        }
    }
}
