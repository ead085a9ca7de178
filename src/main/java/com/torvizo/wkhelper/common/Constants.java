/*
 * Shared numeric and string constants: service ports, a timeout, protocol command codes, status
 * strings, result codes, scope values, key codes and extra and preference keys. Other classes
 * compare incoming values against these directly, so changing a value changes what those
 * comparisons accept.
 */
package com.torvizo.wkhelper.common;

public class Constants {
    public static final int CODE_SERVICE_PORT = 12305;
    public static final int CODE_SERVICE_PORT_LEGACY = 12303;
    public static final int CODE_SOCKET_PORT = 12819;
    public static final int CODE_DISCOVERY_PORT = 12104;


    public static final int TIMEOUT_SECONDS = 30;

    //protocol message
    public static final int MSG_CONNECT = 0x800;
    public static final int MSG_DISCONNECT = 0x819;
    public static final int MSG_HEARTBEAT = 0x820;
    public static final int MSG_START_INPUT = 0x821;
    public static final int MSG_INPUT_CHANGE = 0x822;
    /**
     * PacketUtils.isPlaybackControl tests the inclusive range MSG_PLAY..MSG_SEEK (0x823..0x825).
     * Any code given a value inside that range would also count as playback control.
     */
    public static final int MSG_PLAY = 0x823;
    public static final int MSG_PAUSE = 0x824;
    public static final int MSG_SEEK = 0x825;
    public static final int MSG_VOLUME = 0x826;
    public static final int MSG_STOP = 0x827;
    public static final int MSG_FINISH_INPUT = 0x828;
    public static final int MSG_QUERY = 0x829;
    public static final int MSG_OPEN_URL = 0x830;
    public static final int MSG_INSTALL_APP = 0x831;
    public static final int MSG_APP_LIST = 0x832;
    public static final int MSG_SCREENSHOT = 0x833;
    public static final int MSG_SCREEN_INFO = 0x834;
    @Deprecated
    public static final int MSG_LEGACY_QUERY = 0x835;
    public static final int MSG_DEVICE_INFO = 0x836;
    public static final int MSG_PLAY_STATE = 0x837;
    public static final int MSG_PLAYBACK_PROGRESS = 0x838;
    public static final int MSG_PLAYER_PAUSE = 0x839;
    public static final int MSG_REMOTE_KEY = 0x842;
    public static final int MSG_TOUCH = 0x843;
    public static final int MSG_GESTURE = 0x844;
    public static final int MSG_TEXT_INPUT = 0x845;
    public static final int MSG_APP_STATE = 0x850;
    public static final int MSG_APP_INSTALLED = 0x851;
    public static final int MSG_APP_REMOVED = 0x852;
    public static final int MSG_UPDATE_CHECK = 0x853;
    public static final int MSG_UPDATE_DONE = 0x854;
    public static final int MSG_PUSH = 0x856;
    public static final int MSG_NOTIFY = 0x857;
    public static final int MSG_ALERT = 0x858;
    public static final int MSG_WIFI = 0x859;
    public static final int MSG_AUDIO = 0x860;
    public static final int MSG_VIDEO = 0x861;
    public static final int MSG_IMAGE = 0x862;
    public static final int MSG_EXTRA = 0x871;


    public static final int BUILD_DATE_NEW = 20160125;
    public static final int BUILD_DATE_OLD = 20150520;

    public static final String VALUE_ON = "on";
    public static final String VALUE_OFF = "off";

    public static final String STATUS_ENQUEUED = "enqueued";
    public static final String STATUS_INQUEUE = "inqueue";
    public static final String STATUS_INSTALLED = "installed";
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_ILLEGAL_URL = "illegal url";
    public static final String STATUS_VERIFY_ERROR = "verify error";
    public static final String STATUS_OPENING = "opening";
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_NO_SPACE = "status_no_space";

    public static final int LEVEL_LOW = 0x01;
    public static final int LEVEL_MID = 0x02;
    public static final int LEVEL_HIGH = 0x03;

    public static final int MODE_PRIMARY = 1;
    public static final int MODE_SECONDARY = 2;

    /**
     * Same value as VideoHeartBeatMsg.MAGIC_HEADER, but declared separately; changing one does not
     * change the other.
     */
    public static final int PACKET_MAGIC = 47123;

    /**
     * The result codes are not contiguous: 10500 to 10505, then 10512 to 10514.
     */
    public static final int RESULT_NOT_FOUND = 10500;
    public static final int RESULT_TIMEOUT = 10501;
    public static final int RESULT_DENIED = 10502;
    public static final int RESULT_CANCELLED = 10503;
    public static final int RESULT_BUSY = 10504;
    public static final int RESULT_INVALID = 10505;

    public static final int RESULT_UNSUPPORTED = 10512;
    public static final int RESULT_NO_NETWORK = 10513;
    public static final int RESULT_UNKNOWN = 10514;

    /**
     * SCOPE_LOCAL and SCOPE_REMOTE are single bits that SCOPE_ALL combines with OR.
     */
    public static final int SCOPE_LOCAL = 1;
    public static final int SCOPE_REMOTE = 2;
    public static final int SCOPE_NONE = 0;
    /**
     * An alias with the same value as SCOPE_REMOTE, so comparisons cannot tell the two apart.
     */
    public static final int SCOPE_GROUP = SCOPE_REMOTE;
    /**
     * 1 | 2 = 3, so SCOPE_ALL has both the local and remote bits set.
     */
    public static final int SCOPE_ALL = SCOPE_LOCAL | SCOPE_REMOTE;
    public static final int SCOPE_CUSTOM = 1 << 2;
    /**
     * SCOPE_EXTRA (5) and SCOPE_LAST (6) are plain numbers. Their bits overlap
     * SCOPE_CUSTOM|SCOPE_LOCAL and SCOPE_CUSTOM|SCOPE_REMOTE, so a bitwise flag test on them also
     * matches those flags.
     */
    public static final int SCOPE_EXTRA = 5;
    public static final int SCOPE_LAST = 6;

    /**
     * Key codes are consecutive from 0x110.
     */
    public static final int KEY_UP = 0x110;
    public static final int KEY_DOWN = 0x111;
    public static final int KEY_LEFT = 0x112;

    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_DEV = "dev";

    public static final String PREF_SETTING_ANDROID = "setting_android";
    public static final String PREF_SETTING_TV = "setting_tv";
}
