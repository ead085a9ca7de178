/*
 * A playback heartbeat: positions, play state, size, bitrate, title and subtitle, plus version, a
 * result code and a uri. toBytes writes the magic, seven ints, the title and subtitle as
 * length-prefixed UTF-8, then version and code, and finally the uri only when it is non-empty.
 * fromBytes reads everything up to the subtitle strictly, returning null on any failure, and then
 * reads version, code and uri leniently, so shorter payloads without those trailing fields still
 * parse. The Parcelable path carries only the seven ints and the two strings.
 */
package com.torvizo.wkhelper.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.nio.ByteBuffer;

public class VideoHeartBeatMsg implements Parcelable {

    public static final int TYPE_PLAY = 0;
    public static final int TYPE_PAUSE = 1;
    public static final int VERSION_MIN = 229;
    public static final int VERSION_EXT = 230;
    static final int MAGIC_HEADER = 47123;
    /**
     * Exclusive bound used by fromBytes. String lengths from 1 to 1023 are decoded, and any other
     * length yields an empty string; a longer string's bytes are skipped.
     */
    static final int MAX_STRING_LENGTH = 1024;

    public VideoHeartBeatMsg(){}

    /**
     * fromBytes reads code and uri only when the incoming version is at least VERSION_MIN.
     */
    public int version = VERSION_MIN;


    public int currentPosition;
    public int totalDuration;
    public int bufferedPosition;
    public int playState;
    public int width;
    public int height;
    public int bitrate;
    public String title;
    public String subtitle;
    public int code;
    public String uri;

    public boolean isSuccess() {
        // code defaults to 0, so a message that never set it counts as a success.
        return code == 0;
    }

    public boolean isDanmuVideoDetails() {
        // isEmpty treats null as empty, so startsWith never runs on null.
        return !TextUtils.isEmpty(uri) && uri.startsWith("torvizo://danmuvideodetails");
    }

    public byte[] toBytes() {
        int size = 0;
        if (!TextUtils.isEmpty(title)) {
            // getBytes() uses the default charset, which is UTF-8 on Android, matching the UTF-8
            // decode in fromBytes.
            size += title.getBytes().length ;
        }
        if (!TextUtils.isEmpty(subtitle)) {
            size += subtitle.getBytes().length;
        }
        if (!TextUtils.isEmpty(uri)) {
            size += uri.getBytes().length;
        }
        // Thirteen 4-byte slots: magic, seven ints, two string prefixes, then version, code and
        // the uri prefix. With an empty uri its prefix slot is allocated but not written and stays
        // zero. Example: title "Hi", no subtitle, no uri gives 2 + 52 = 54 bytes.
        size = size
                + 4 /* MAGIC */
                + 4 /* current */
                + 4 /* total */
                + 4 /* buffered */
                + 4 /* playstate */
                + 4 /* width */
                + 4 /* height */
                + 4 /* bitrate */
                + 4 /* title */
                + 4 /* subtitle */
                + 4 * 3 /* version code uri */
                ;

        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.putInt(MAGIC_HEADER);
        buffer.putInt(currentPosition);
        buffer.putInt(totalDuration);
        buffer.putInt(bufferedPosition);
        buffer.putInt(playState);
        buffer.putInt(width);
        buffer.putInt(height);
        buffer.putInt(bitrate);
        int titleLength = 0;
        if (!TextUtils.isEmpty(title)) {
            titleLength = title.getBytes().length;
            buffer.putInt(titleLength);
            buffer.put(title.getBytes(), 0, titleLength);
        } else {
            // An empty or null string still writes a 0 prefix, so the following fields stay at
            // fixed positions.
            buffer.putInt(titleLength);
        }
        int subtitleLength = 0;
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleLength = subtitle.getBytes().length;
            buffer.putInt(subtitleLength);
            buffer.put(subtitle.getBytes(), 0, subtitleLength);
        } else {
            buffer.putInt(subtitleLength);
        }
        buffer.putInt(version);
        buffer.putInt(code);
        // The uri prefix is written only here; otherwise the zero slot left in the buffer is read
        // back as a uri length of 0.
        if (!TextUtils.isEmpty(uri)) {
            int uriLength = uri.getBytes().length;
            buffer.putInt(uriLength);
            buffer.put(uri.getBytes(), 0 , uriLength);
        }
        return buffer.array();
    }

    public static VideoHeartBeatMsg fromBytes(byte[] b) {
        ByteBuffer buffer;
        VideoHeartBeatMsg msg;
        try {
            buffer = ByteBuffer.wrap(b);
            int magic = buffer.getInt();
            // A wrong magic returns null before any other field is read.
            if (MAGIC_HEADER != magic) {
                return null;
            }
            msg = new VideoHeartBeatMsg();
            msg.currentPosition = buffer.getInt();
            msg.totalDuration = buffer.getInt();
            msg.bufferedPosition = buffer.getInt();
            msg.playState = buffer.getInt();
            msg.width = buffer.getInt();
            msg.height = buffer.getInt();
            msg.bitrate = buffer.getInt();
            int titleSize = buffer.getInt();
            // A zero or negative size consumes nothing and sets "".
            if (titleSize > 0 && titleSize < MAX_STRING_LENGTH) {
                byte[] title = new byte[titleSize];
                buffer.get(title);
                msg.title = new String(title, "UTF-8");
            } else {
                if (titleSize >= MAX_STRING_LENGTH) {
                    // Skipping past the end throws, and the outer catch turns that into a null
                    // result.
                    buffer.position(buffer.position() + titleSize);
                }
                msg.title = "";
            }
            int subtitleSize = buffer.getInt();
            if (subtitleSize > 0 && subtitleSize < MAX_STRING_LENGTH) {
                byte[] subtitle = new byte[subtitleSize];
                buffer.get(subtitle);
                msg.subtitle = new String(subtitle, "UTF-8");
            } else {
                if (subtitleSize >= MAX_STRING_LENGTH) {
                    buffer.position(buffer.position() + subtitleSize);
                }
                msg.subtitle = "";
            }
        } catch (Exception e) {
            // Everything up to the subtitle is required; a truncated or malformed prefix part
            // yields null.
            return null;
        }
        // Failures from here on keep the fields already parsed and still return msg. A version
        // below VERSION_MIN stops after reading the version, leaving code 0 and uri null.
        try {
            int version = buffer.getInt();
            if (version >= VERSION_MIN) {
                msg.code = buffer.getInt();
                int uriSize = buffer.getInt();
                // Nothing follows the uri, so an out-of-range size just gives "" without moving
                // the position.
                if (uriSize > 0 && uriSize < MAX_STRING_LENGTH) {
                    byte[] uri = new byte[uriSize];
                    buffer.get(uri);
                    msg.uri = new String(uri, "UTF-8");
                } else {
                    msg.uri = "";
                }
            }
        } catch (Exception e) {
            // old version protocol
        }
        return msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // version, code and uri are not parceled. A copy made from a Parcel gets version
        // VERSION_MIN from the field initializer, code 0 and a null uri.
        dest.writeInt(this.currentPosition);
        dest.writeInt(this.totalDuration);
        dest.writeInt(this.bufferedPosition);
        dest.writeInt(this.playState);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.bitrate);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
    }

    /**
     * Reads must follow exactly the order of writeToParcel, or fields shift into each other.
     */
    protected VideoHeartBeatMsg(Parcel in) {
        this.currentPosition = in.readInt();
        this.totalDuration = in.readInt();
        this.bufferedPosition = in.readInt();
        this.playState = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.bitrate = in.readInt();
        this.title = in.readString();
        this.subtitle = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<VideoHeartBeatMsg> CREATOR = new Creator<VideoHeartBeatMsg>() {
        @Override
        public VideoHeartBeatMsg createFromParcel(Parcel source) {
            return new VideoHeartBeatMsg(source);
        }

        @Override
        public VideoHeartBeatMsg[] newArray(int size) {
            return new VideoHeartBeatMsg[size];
        }
    };
}
