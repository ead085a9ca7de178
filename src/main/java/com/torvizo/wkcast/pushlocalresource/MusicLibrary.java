/*
 * Builds the list of local songs offered for casting and provides helpers around it.
 * queryLocalSongs reads the system audio table and drops short tracks and repeated rows. It then
 * walks the directories saved as a JSON array under MEDIA_SEARCH_PATH with a SongFileFilter, and
 * turns each matched file into an Mp3Info through addFileSongs and parseFileSong, which read the
 * file's own tags. The column readers turn any cursor failure into an empty value, and the other
 * static methods format durations, build album-art URIs, open content streams and index songs held
 * in letter sections.
 */
package com.torvizo.wkcast.pushlocalresource;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.torvizo.wkcast.R;
import com.torvizo.wkcast.pushlocalresource.entity.Mp3Info;
import com.torvizo.wkcast.util.AppInfo;
import com.torvizo.wkcast.util.SharedPrefsHelper;
import com.torvizo.wkcast.util.SortLetterUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MusicLibrary {

    /**
     * Base content URI for per-album cover art; an album id is appended to it, as in
     * getAlbumArtUri.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * 查询所有歌曲信息
     * @param context context
     * @return List of songs
     */
    public static List<Mp3Info> queryLocalSongs(Context context) {
        // The method returns this list, empty but not null, when context is null or the query
        // gives no cursor.
        List<Mp3Info> mp3Infos = new ArrayList<Mp3Info>();
        // Used only as a set of keys already taken, so repeated rows are skipped.
        Map<String, String> uniqueSongKeys = new HashMap<String, String>();
        if (context == null) {
            return mp3Infos;
        }
        // Rows come back ordered by title key, and the list keeps that order until MusicLoader
        // sorts it again.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                // The loop runs getCount times and advances once per pass, so the cursor moves
                // from before the first row to the last row.
                cursor.moveToNext();
                Mp3Info mp3Info = new Mp3Info();
                long id = getLongColumn(cursor, MediaStore.Audio.Media._ID);
                String title = getStringColumn(cursor, MediaStore.Audio.Media.TITLE);
                String artist = getStringColumn(cursor, MediaStore.Audio.Media.ARTIST);
                // A missing artist is replaced by the app's unknown-singer text before the key is
                // built, so all such rows share that artist in their key.
                if (TextUtils.isEmpty(artist)) {
                    artist = context.getString(R.string.unkown_singer);
                }
                String album = getStringColumn(cursor, MediaStore.Audio.Media.ALBUM);
                long albumId = getLongColumn(cursor, MediaStore.Audio.Media.ALBUM_ID);
                long duration = getLongColumn(cursor, MediaStore.Audio.Media.DURATION);
                long size = getLongColumn(cursor, MediaStore.Audio.Media.SIZE);
                String url = getStringColumn(cursor, MediaStore.Audio.Media.DATA);
                int isMusic = getIntColumn(cursor, MediaStore.Audio.Media.IS_MUSIC);
                // Two rows count as one song when title, artist, album, duration and size join to
                // the same text; a track copied to two folders with identical tags and size is
                // kept once.
                String uniqueKey = title + artist + album + duration + size;
                uniqueKey = AppInfo.buildKey(uniqueKey);
                if (uniqueSongKeys.containsKey(uniqueKey)) {
                    continue;
                }

                // Duration is in milliseconds: 0 (unknown) is kept, otherwise only tracks longer
                // than 60000 (one minute) are kept, so a 45000 ms clip is dropped and its key is
                // never recorded.
                if (duration == 0 || duration > 60000 ) {
                    mp3Info.id = id;
                    mp3Info.title = title;
                    mp3Info.artist = artist;
                    mp3Info.album = album;
                    mp3Info.albumId = albumId;
                    mp3Info.duration = duration;
                    mp3Info.size = size;
                    mp3Info.path = url;
                    // The loop index i is passed as the track argument; getAlbumArtUri only checks
                    // that it is not negative and builds the URI from albumId alone.
                    mp3Info.albumArtUri = getAlbumArtUri(i, albumId);
                    mp3Info.sortLetter = SortLetterUtils.getSortLetter(title);
                    mp3Info.uniqueKey = uniqueKey;
                    mp3Infos.add(mp3Info);
                    uniqueSongKeys.put(uniqueKey, uniqueKey);
                }
            }
            cursor.close();
            //add music which are under specific customer path
            SongFileFilter filter = new SongFileFilter(SongFileFilter.TYPE_AUDIO);
            // The preference holds a JSON array of directory path strings; an empty value skips
            // the scan.
            String searchPath = (String) SharedPrefsHelper.getPreference(context, "MEDIA_SEARCH_PATH", "");
            if (!TextUtils.isEmpty(searchPath)) {
                try {
                    JSONArray array = new JSONArray(searchPath);
                    int size = array.length();
                    for (int j = 0; j < size; j++) {
                        String dirPath = array.getString(j);
                        File dir = new File(dirPath);
                        // The returned array is not used: accept records each matching file as a
                        // side effect, recursing into readable and writable subdirectories.
                        dir.listFiles(filter);
                    }
                } catch (JSONException e) {
                    // A malformed value stops the scan at that point, and files matched so far are
                    // still added below.
                    e.printStackTrace();
                }
            }
            addFileSongs(context, mp3Infos, filter.getMatchedFiles());
        }
        return mp3Infos;
    }

    /**
     * Appends to songs in place and returns the same list; a null or empty file list leaves it
     * unchanged.
     */
    private static final List<Mp3Info> addFileSongs(Context context, List<Mp3Info> songs, List<File> files) {
        if (files != null && files.size() > 0) {
            for(File file: files) {
                // Each accepted file is appended before the next one is parsed, so later files are
                // also checked against earlier ones from the scan.
                Mp3Info song = parseFileSong(context, songs, file);
                if (song != null) {
                    songs.add(song);
                }
            }
        }
        return songs;
    }

    private  static final Mp3Info parseFileSong(Context context, List<Mp3Info> songs, File file) {
        if (songs == null) {
            return  null;
        }
        // Builds a "title-artist" string, with each part trimmed, for every song already in the
        // list; the file is rejected later if its own string matches one of these.
        List<String> titleArtistList = new ArrayList<String>();
        int songCount = songs.size();
        for (int i = 0; i < songCount; i++) {
            Mp3Info song = songs.get(i);
            if (song != null) {
                String title = "";
                if (!TextUtils.isEmpty(song.title)) {
                    title = song.title.trim();
                }
                String artist = "";
                if (!TextUtils.isEmpty(song.artist)){
                    artist = song.artist.trim();
                }
                titleArtistList.add(title + "-" + artist);
            }
        }
        Mp3Info song = null;
        String titleArtist = "";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (file != null) {
            try {
                song = new Mp3Info();
                // setDataSource throws for a file it cannot open, which lands in the catch and
                // yields null.
                retriever.setDataSource(file.getAbsolutePath());
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // The tag values are joined without trimming, so a tag with extra spaces does not
                // match the trimmed strings built above.
                titleArtist = title + "-" + artist;
                byte[] data = retriever.getEmbeddedPicture();
                song.albumArtUri = "";
                if (data != null) {
                    // Embedded cover art is written to the app's cache under a name made from the
                    // file's path, so each file keeps one copy and the row loads it through a file URI.
                    File art = new File(context.getCacheDir(), "songart" + AppInfo.buildKey(file.getAbsolutePath()));
                    try (FileOutputStream out = new FileOutputStream(art)) {
                        out.write(data);
                    }
                    song.albumArtUri = Uri.fromFile(art).toString();
                }
                // Only title, artist, path, sort letter and art are set for file songs; id, album,
                // duration, size and uniqueKey are not set here.
                song.title = title;
                song.artist = artist;
                song.path = file.getAbsolutePath();
                song.sortLetter = SortLetterUtils.getSortLetter(title);
            } catch (Exception e) {
                e.printStackTrace();
                song = null;
            }
        }
        // The retriever is released whether parsing succeeded or failed, and also when file is
        // null.
        try {
            retriever.release();
        } catch (IOException e) {
        }
        // Returns the song only when tags were read and its title-artist pair is new; in every
        // other case the result is null.
        if (!TextUtils.isEmpty(titleArtist) && !titleArtistList.contains(titleArtist)) {
            return song;
        } else {
            return null;
        }
    }

    /**
     * Returns the column's string, or "" when the column is absent or reading throws; getString
     * itself may give null for a NULL cell.
     */
    public static String getStringColumn(Cursor cursor, String column) {
        String result = "";
        try {
            int index = cursor.getColumnIndex(column);
            result = cursor.getString(index);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Same pattern for long values, giving 0 on any failure; a missing DURATION column reads as 0,
     * which queryLocalSongs keeps as unknown length.
     */
    public static long getLongColumn(Cursor cursor, String column) {
        long result = 0;
        try {
            int index = cursor.getColumnIndex(column);
            result = cursor.getLong(index);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Int variant; gives 0 for a missing column or any read error.
     */
    public static int getIntColumn(Cursor cursor, String column) {
        int result = 0;
        try {
            int index = cursor.getColumnIndex(column);
            result = cursor.getInt(index);
        } catch (Exception e) {
        }

        return result;
    }


    /**
     * Formats milliseconds as mm:ss, with minutes padded to two digits and never cut: 125000 gives
     * min 2 and sec 5000, padded to "05000", so the result is "02:05"; 3500 gives "00:03"; 6000000
     * gives "100:00".
     */
    public static String formatDuration(long time) {
        long min = time / (1000 * 60);
        // 不足一分钟的毫秒数，补足5位后前两位即秒数
        long sec = time % (1000 * 60);
        String minStr = min + "";
        String secStr = sec + "";
        if (minStr.length() < 2) {
            minStr = "0" + min;
        } else {
            minStr = min + "";
        }

        if (secStr.length() == 4) {
            secStr = "0" + sec;
        } else if (secStr.length() == 3) {
            secStr = "00" + sec;
        } else if (secStr.length() == 2) {
            secStr = "000" + sec;
        } else if (secStr.length() == 1) {
            secStr = "0000" + sec;
        }

        // A five-digit remainder (10000 to 59999) skips every padding branch and is cut directly,
        // so 42500 gives "42".
        return minStr + ":" + secStr.trim().substring(0, 2);
    }

    /**
     * Opens cover art as a file descriptor, from the per-track URI when album is negative and
     * otherwise from the album-art URI. It decodes in two passes: the inJustDecodeBounds pass
     * reads only the size, and the second decodes pixels downsampled by 100 per side. Throws
     * IllegalArgumentException when both ids are negative; a missing file is logged and gives
     * null.
     */
    private static Bitmap loadAlbumArt(Context context, long track, long album) {
        if (album < 0 && track < 0) {
            throw new IllegalArgumentException("Must specify an album or a song id");
        }
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            FileDescriptor fileDescriptor = null;
            if (album < 0) {
                Uri uri = Uri.parse("content://media/external/audio/media/" + track + "/albumart");
                ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFileDescriptor != null) {
                    fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                }
            } else {
                Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, album);
                ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFileDescriptor != null) {
                    fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                }
            }
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            options.inSampleSize = 100;
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Treats path as a URI string and opens it read-only through the content resolver; returns
     * null for an empty path, a null descriptor or any exception.
     */
    public static FileInputStream openInputStream(Context context, String path) {
        FileInputStream inputStream = null;
        if (TextUtils.isEmpty(path)) {
            return inputStream;
        }
        Uri uri = Uri.parse(path);
        try {
            ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor descriptor = null;
            if (fileDescriptor != null) {
                descriptor = fileDescriptor.getFileDescriptor();
            }
            if (descriptor != null) {
                inputStream = new FileInputStream(descriptor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    public static String getAlbumArtUri(long track, long album) {
        String albumArtUri = "";
        if (album < 0 || track < 0) {
            return albumArtUri;
        }
        Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, album);
        if (uri != null) {
            albumArtUri = uri.toString();
        }
        return albumArtUri;
    }

    /**
     * Turns a (section, position) pair into a flat index by adding the sizes of all earlier
     * sections: with sizes 3 and 5, section 2, position 1 gives 3 + 5 + 1 = 9. Every title before
     * section must have a list in the map.
     */
    static int countBeforeSection(HashMap<String, ArrayList<Mp3Info>> sectionToPosition, List<String> sectionToTitle, int section, int positionInSection) {
        int result;
        if (section == 0) {
            result = positionInSection;
        } else {
            result = 0;
            for (int i = section - 1; i >= 0; i--) {
                String sec = sectionToTitle.get(i);
                result += sectionToPosition.get(sec).size();
            }
            result += positionInSection;
        }
        return result;
    }

    /**
     * Returns null for a null title list, a section or position out of range, or a title with no
     * list, instead of throwing.
     */
    public static Mp3Info getSongAt(int section, int position, List<String> sectionNames, HashMap<String, ArrayList<Mp3Info>> songs) {
        Mp3Info result = null;
        if (sectionNames == null ||
                sectionNames.size() <= section ||
                 section < 0) {
            return result;
        }
        ArrayList<Mp3Info> childs = songs.get(sectionNames.get(section));

        if (childs == null ||
                childs.size() <= position ||
                position < 0) {
            return result;
        }

        result = childs.get(position);

        return result;
    }


    /**
     * The sort key is the file path, not the title; a null item gives "".
     */
    public static String getSortKeyOf(Mp3Info item) {
        String sortKey = "";
        if (item != null) {
            sortKey = item.path;
        }
        return sortKey;
    }

    public static String getTitleOf(Mp3Info item) {
        String title = "";
        if (item != null) {
            title = item.title;
        }
        return title;
    }
}
