/*
 * Holds two static lists of lower-case file-name endings, dot included, one for video and one for
 * audio, filled once when the class loads. SongFileFilter picks one list by type and tests each
 * lower-cased file name with endsWith, so every entry must stay lower-case and keep its leading
 * dot.
 */
package com.torvizo.wkcast.pushlocalresource;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地视频和音频文件的扩展名
 */
public class MediaExtensions {
    public static List<String> videoExtensions = new ArrayList<String>();
    public static List<String> audioExtensions = new ArrayList<String>();
    static {
        videoExtensions.add(".avi");
        videoExtensions.add(".wmv");
        videoExtensions.add(".mpeg");
        videoExtensions.add(".mp4");
        videoExtensions.add(".mov");
        videoExtensions.add(".mkv");
        videoExtensions.add(".flv");
        videoExtensions.add(".f4v");
        videoExtensions.add(".m4v");
        videoExtensions.add(".rmvb");
        // The same ".rm" ending is also in the audio list, so a filter of either type accepts such
        // files.
        videoExtensions.add(".rm");
        videoExtensions.add(".3gp");
        videoExtensions.add(".dat");
        videoExtensions.add(".ts");
        videoExtensions.add(".mts");
        videoExtensions.add(".vob");
        audioExtensions.add(".mp3");
        audioExtensions.add(".ra");
        audioExtensions.add(".wav");
        audioExtensions.add(".midi");
        audioExtensions.add(".ogg");
        audioExtensions.add(".ape");
        audioExtensions.add(".flac");
        audioExtensions.add(".aac");
        audioExtensions.add(".cda");
        audioExtensions.add(".asf");
        audioExtensions.add(".rm");
        audioExtensions.add(".real");
        audioExtensions.add(".module");
        audioExtensions.add(".vqf");
        audioExtensions.add(".wma");
    }


}
