/*
 * Finds files, APKs, images and videos on the device through MediaStore queries and hands the
 * results to listeners as events posted through SharedHolder. A lazily created single instance
 * holds shared state: the file-type list parsed once from a JSON asset, the cached image buckets
 * and video list, and the latest caller's context in a weak reference that every background task
 * reads. Each start or refresh method first stores the context and then runs a task; file and APK
 * scans post one progress event per non-empty query and end with a marker event whose last flag is
 * set. Image and video refreshes post any cached result first, and then, unless told to stop
 * there, post a fresh scan. Video thumbnails are made on demand and kept as JPEG files in a
 * download subfolder, named from the video path.
 */
package com.torvizo.wkcast.pushlocalresource;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;

import com.tencent.bugly.crashreport.CrashReport;
import com.torvizo.wkcast.WkAsyncTask;
import com.torvizo.wkcast.event.SharedHolder;
import com.torvizo.wkcast.pushlocalresource.entity.LocalMediaFile;
import com.torvizo.wkcast.pushlocalresource.entity.ResourceIntentGroup;
import com.torvizo.wkcast.pushlocalresource.entity.ResourceIntentInfo;
import com.torvizo.wkcast.util.AppInfo;
import com.torvizo.wkcast.util.SharedPrefsHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalResourceManager {
    /**
     * Asset name of the type configuration; each entry of its "filetype" array becomes one
     * ResourceIntentInfo.
     */
    private static final String fileTypeConfig = "pushfiletype.json";

    private static Bitmap cachedBitmap;

    @SuppressLint("SdCardPath")
    private static String[] scanPaths = {"/sdcard/Tencent/QQfile_recv", "/sdcard/"};
    /**
     * Folder for generated video thumbnails, built once when the class loads from the external
     * storage root. Its last segment is the bucket name that queryImageItems leaves out.
     */
    private final static String thumbnailDir = Environment.getExternalStorageDirectory() + "/Download/VideoThumbnail";

    private static LocalResourceManager instance;

    /**
     * Null or empty means not loaded yet. Order matters: scanFiles stops at the first entry named
     * "APK", and the find methods return the first match.
     */
    private List<ResourceIntentInfo> fileTypes;
    /**
     * Shared by every task. Each start or refresh call replaces it, so a running task reads
     * whichever context was given last, and the post helpers need it to be set before they run.
     */
    private WeakReference<Context> contextRef;
    /**
     * Each task field is set by the task's own onPreExecute and cleared when it finishes. The
     * cancel methods and the pending checks read these fields.
     */
    private ImageBucketScanTask imageScanTask;
    private VideoScanTask videoScanTask;
    private FileScanTask fileScanTask;
    private ApkScanTask apkScanTask;
    /**
     * Last non-empty image grouping. Posted again with refresh true before a rescan.
     */
    private List<ResourceIntentGroup> imageBuckets;
    /**
     * Last video scan result. Posted again with refresh true before a rescan.
     */
    private List<ResourceIntentGroup.TimedFileEntry> videoItems;

    /**
     * Creates the single instance on the first call, checking again under the class lock so that
     * two first calls build only one.
     */
    public static LocalResourceManager getInstance() {
        if (null == instance) {
            synchronized (LocalResourceManager.class) {
                if (null == instance) {
                    instance = new LocalResourceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the types on demand. Returns null for a null context, an empty name, or no types after
     * loading. The match is exact and case sensitive, and the first entry in config order wins.
     */
    public ResourceIntentInfo findFileTypeByName(Context context, String typeName) {
        if (context == null || TextUtils.isEmpty(typeName)) {
            return null;
        }
        if (fileTypes == null || fileTypes.isEmpty()) {
            loadFileTypes(context);
            if (fileTypes == null || fileTypes.isEmpty()) {
                return null;
            }
        }
        for (ResourceIntentInfo info : fileTypes) {
            if (typeName.equals(info.typeName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Compares the given text with each entry of every type's mimeTypes list, exactly and case
     * sensitively, so it must be written as the config writes it. The first type in config order
     * that contains it wins, and no match gives null.
     */
    public ResourceIntentInfo findFileTypeByExtension(Context context, String extension) {
        if (context == null || TextUtils.isEmpty(extension)) {
            return null;
        }
        if (fileTypes == null || fileTypes.isEmpty()) {
            loadFileTypes(context);
            if (fileTypes == null || fileTypes.isEmpty()) {
                return null;
            }
        }
        for (ResourceIntentInfo info : fileTypes) {
            for (String typeExtension : info.mimeTypes) {
                if (extension.equals(typeExtension)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * 解析文件类型列表
     */
    public void loadFileTypes(Context context) {
        // Loads only once: a non-empty list makes every later call do nothing, while an empty
        // result is loaded again on the next call.
        if (context == null || fileTypes != null && !fileTypes.isEmpty()) {
            return;
        }
        JSONObject json = readJsonAsset(context, fileTypeConfig);
        // Each object in the "filetype" array is passed whole to the ResourceIntentInfo
        // constructor, in array order.
        JSONArray filetypes = json.optJSONArray("filetype");
        fileTypes = new ArrayList<ResourceIntentInfo>();
        for (int i = 0; i < filetypes.length(); i++) {
            JSONObject jo = filetypes.optJSONObject(i);
            ResourceIntentInfo info = new ResourceIntentInfo(jo);
            fileTypes.add(info);
        }
    }

    public List<ResourceIntentInfo> getFileTypes(Context context) {
        loadFileTypes(context);
        return fileTypes;
    }

    /**
     * 读取assets中的json文件，解析失败时返回空对象
     */
    public static JSONObject readJsonAsset(Context context, String file) {
        // Never returns null. A null context, an unreadable asset or text that is not valid JSON
        // each give an empty object.
        if (context == null) {
            return new JSONObject();
        }
        BufferedReader reader = null;
        StringBuilder result = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(file)));
            String temp;
            // Lines are joined without separators, which JSON accepts because line breaks are only
            // whitespace between tokens. If reading fails partway, the partial text usually fails
            // to parse and the method falls back to an empty object.
            while ((temp = reader.readLine()) != null) {
                result.append(temp);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        JSONObject ja;
        try {
            ja = new JSONObject(result.toString());
        } catch (JSONException e) {
            ja = new JSONObject();
        }
        return ja;
    }


    // region 按格式扫描
    public void startFileScan(Context context) {
        // Types are loaded before the task starts because scanFiles returns at once when none are
        // loaded. The task registers itself in onPreExecute.
        if (context == null) {
            return;
        }
        loadFileTypes(context);
        contextRef = new WeakReference<Context>(context);
        new FileScanTask().execute(new Void[0]);
    }

    /**
     * Does nothing until a task has registered itself. The scan checks isCancelled before each
     * query, so it stops at the next check.
     */
    public void cancelFileScan() {
        if (fileScanTask != null && !fileScanTask.isCancelled()) {
            fileScanTask.cancel(true);
        }
    }

    /**
     * Same order as startFileScan: load the types, store the context, then run the task, which
     * only looks at the "APK" type.
     */
    public void startApkScan(Context context) {
        if (context == null) {
            return;
        }
        loadFileTypes(context);
        contextRef = new WeakReference<Context>(context);
        new ApkScanTask().execute(new Void[0]);
    }

    public void cancelApkScan() {
        if (apkScanTask != null && !apkScanTask.isCancelled()) {
            apkScanTask.cancel(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public List<LocalMediaFile> queryFiles(Context context, Uri uri, String label, List<String> mimeTypes) {
        if (context == null || uri == null || mimeTypes == null || mimeTypes.isEmpty()) {
            return null;
        }

        List<LocalMediaFile> result = new ArrayList<LocalMediaFile>();
        Cursor cursor = null;
        String[] columns = new String[]{MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE};

        try {
            // Quotes each entry and joins them. For example, ["application/pdf","text/plain"]
            // becomes "mime_type in  ('application/pdf','text/plain')" once the trailing comma is
            // cut.
            StringBuilder mimeWhereBuilder = new StringBuilder("(");
            for (String mimeType : mimeTypes) {
                mimeWhereBuilder.append("'").append(mimeType).append("',");
            }
            String mimeWhere = mimeWhereBuilder.substring(0, mimeWhereBuilder.length() - 1) + ")";
            String whereClause = MediaStore.Files.FileColumns.MIME_TYPE + " in  " + mimeWhere;
            // The Images constant names the same "date_added" column that the files table has, so
            // the sort works on this uri.
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
            cursor = context.getContentResolver().query(uri, columns, whereClause, null, sortOrder);
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    File file = new File(path);
                    if (file.exists() && file.canRead() && file.isFile()) {
                        result.add(new LocalMediaFile(file, label));
                    }
                } while (cursor.moveToNext());
            }
            if (!result.isEmpty()) {
                return result;
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
    // endregion

    /**
     * 获取文件扩展名
     */
    public static String getFileExtension(String filename) {
        // Returns the text after the last dot. "a.tar.gz" gives "gz", "name." gives "", and a name
        // with no dot comes back whole, because lastIndexOf gives -1.
        return filename.substring(filename.lastIndexOf(".") + 1, filename.length());
    }

    /**
     * Sends one scan broadcast per entry of scanPaths so MediaStore can index new files there. A
     * broadcast that throws is ignored and the next path is still sent.
     */
    public void scanMediaPaths(Context context) {
        if (context == null) {
            return;
        }
        for (String path : scanPaths) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.parse("file://" + path));
            try {
                context.sendBroadcast(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * With a cache and bolCheckNew true, only the cached buckets are posted, with refresh true.
     * Otherwise a scan runs and posts its result with refresh false. Without a cache, a scan
     * always runs.
     */
    public void refreshImages(Context context, boolean bolCheckNew) {
        if (context == null) {
            return;
        }
        // Only a registered task still in the PENDING state stops this call. A RUNNING task does
        // not.
        if (imageScanTask != null && imageScanTask.getStatus() == AsyncTask.Status.PENDING) {
            return;
        }
        contextRef = new WeakReference<Context>(context);
        // 如果有全局缓存,直接发送给UI,并同时发送重新扫描结果,需要用户判断解决是否使用缓存
        if (postBucketList(true)) {
            if (bolCheckNew) {
                return;
            }
        }
        new ImageBucketScanTask().executeOnPool(new Void[0]);
    }

    /**
     * Works like refreshImages: the cached list is posted with refresh true, and unless
     * bolCheckNew stops it there, a fresh scan posts its list with refresh false.
     */
    public void refreshVideos(Context context, boolean bolCheckNew) {
        if (context == null) {
            return;
        }

        if (videoScanTask != null && videoScanTask.getStatus() == AsyncTask.Status.PENDING) {
            return;
        }
        contextRef = new WeakReference<Context>(context);

        // 如果有全局缓存,直接发送给UI,并同时发送重新扫描结果,需要用户判断解决是否使用缓存
        if (postVideoList(true)) {
            if (bolCheckNew) {
                return;
            }
        }
        new VideoScanTask().executeOnPool(new Void[0]);
    }

    /**
     * 文件扫描状态跟踪
     */
    public static class FileTypeProgress {
        public List<LocalMediaFile> files;
        public String typeName;
        public boolean last;

        public FileTypeProgress(String typeName, List<LocalMediaFile> files) {
            this.files = files;
            this.typeName = typeName;
        }

        public FileTypeProgress() {
            last = true;
        }
    }

    /**
     * Progress for APKs from one store, or, through the no-argument form, the end marker with last
     * true and no files.
     */
    public static class ApkProgress {
        public List<LocalMediaFile> files;
        public boolean last;

        public ApkProgress(List<LocalMediaFile> files) {
            this.files = files;
        }

        public ApkProgress() {
            last = true;
        }
    }

    /**
     * refresh is true when the cached list is sent before a rescan and false for a fresh result.
     * items is the shared cached list itself.
     */
    public static class VideoListEvent {
        public boolean refresh;
        public List<ResourceIntentGroup.TimedFileEntry> items;

        public VideoListEvent(boolean refresh, List<ResourceIntentGroup.TimedFileEntry> items) {
            this.refresh = refresh;
            this.items = items;
        }
    }

    /**
     * buckets is null when a scan finds nothing or its context is gone.
     */
    public static class BucketListEvent {
        public boolean refresh;
        public List<ResourceIntentGroup> buckets;

        public BucketListEvent(boolean refresh, List<ResourceIntentGroup> buckets) {
            this.refresh = refresh;
            this.buckets = buckets;
        }
    }

    /**
     * Posts only when the context is still alive and a list is cached, and returns whether it
     * posted. contextRef must already be set, as the refresh methods do before calling it.
     */
    private boolean postVideoList(boolean refresh) {
        Context context = contextRef.get();
        if (context != null && (videoItems != null)) {
            SharedHolder.getInstance().post(new VideoListEvent(refresh, videoItems));
            return true;
        }
        return false;
    }

    /**
     * Adds folder-scan files whose name is not already in items. The match is by file name only,
     * so a same-named file in another folder is skipped. Added entries get name, path and file but
     * no date, MIME type or bucket. items must be non-null when files is non-empty.
     */
    private List<ResourceIntentGroup.TimedFileEntry> appendFiles(List<ResourceIntentGroup.TimedFileEntry> items, List<File> files) {
        if (files != null && files.size() > 0) {
            for (File file : files) {
                if (file == null) {
                    continue;
                }
                String fileName = file.getName();
                if (isNewName(items, fileName)) {
                    ResourceIntentGroup.TimedFileEntry item = new ResourceIntentGroup.TimedFileEntry();
                    item.name = fileName;
                    item.file = new File(file.getAbsolutePath());
                    item.path = file.getAbsolutePath();
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * False for a null list or an empty name. The name list is rebuilt on every call, so adding n
     * files to m items costs about n times (m + n) checks.
     */
    private boolean isNewName(List<ResourceIntentGroup.TimedFileEntry> items, String name) {
        if (items != null) {
            List<String> names = new ArrayList<String>();
            for (int i = 0, size = items.size(); i < size; i++) {
                ResourceIntentGroup.TimedFileEntry item = items.get(i);
                if (item != null) {
                    names.add(item.name);
                }
            }
            if (!TextUtils.isEmpty(name) && !names.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like postVideoList but for the cached image buckets: posts only with a live context and a
     * cache, and returns whether it posted.
     */
    private boolean postBucketList(boolean refresh) {
        Context context = contextRef.get();
        if (context != null && null != imageBuckets) {
            SharedHolder.getInstance().post(new BucketListEvent(refresh, imageBuckets));
            return true;
        }
        return false;
    }

    /**
     * Selects rows whose MIME type starts with "image/" and whose bucket is not "VideoThumbnail",
     * so generated thumbnails do not show as photos. Rows come newest first. Returns null only for
     * a null context; a null cursor or SecurityException gives the rows read so far, and other
     * exceptions propagate.
     */
    private List<ResourceIntentGroup.TimedFileEntry> queryImageItems(Context context, Uri uri) {
        if (context == null) {
            return null;
        }
        Cursor cursor = null;
        String[] projection = new String[]{
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        List<ResourceIntentGroup.TimedFileEntry> photoItems = new ArrayList<ResourceIntentGroup.TimedFileEntry>();
        try {
            cursor = context.getContentResolver().query(uri, projection,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " <> ? and " +
                            MediaStore.Images.Media.MIME_TYPE + " like ? ",
                    new String[]{"VideoThumbnail", "image/%"},
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null) {
                return photoItems;
            }
            if (cursor.moveToFirst()) {
                do {
                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    if (!TextUtils.isEmpty(filePath)) {
                        ResourceIntentGroup.TimedFileEntry item = new ResourceIntentGroup.TimedFileEntry();
                        item.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                        item.path = filePath;
                        item.dateAdded = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
                        item.mimeType = mimeType;
                        item.bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        item.file = new File(filePath);
                        // Unless the entry already names an existing thumbnail file, the image
                        // file itself is used as its thumbnail.
                        if (TextUtils.isEmpty(item.thumbnailPath) || !new File(item.thumbnailPath).exists()) {
                            item.thumbnailPath = item.path;
                        }
                        photoItems.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SecurityException e) {
            CrashReport.postCatchedException(e);
            return photoItems;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return photoItems;
    }

    /**
     * Selects rows whose MIME type contains "video" and keeps only existing, non-empty files,
     * newest first. Returns a list, possibly empty, on success, and null for a null context, a
     * null cursor or any exception.
     */
    private List<ResourceIntentGroup.TimedFileEntry> queryVideoItems(Context context, Uri uri) {
        if (context == null) {
            return null;
        }
        Cursor cursor = null;
        String[] projection = new String[]{
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        };
        try {
            cursor = context.getContentResolver().query(uri, projection,
                    MediaStore.Video.Media.MIME_TYPE + " like ? ",
                    new String[]{"%video%"},
                    MediaStore.Video.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                List<ResourceIntentGroup.TimedFileEntry> videoItems = new ArrayList<ResourceIntentGroup.TimedFileEntry>();
                if (cursor.moveToFirst()) {
                    do {
                        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        File file = new File(filePath);
                        if (!TextUtils.isEmpty(filePath) && file.exists() && file.length() > 0) {
                            ResourceIntentGroup.TimedFileEntry item = new ResourceIntentGroup.TimedFileEntry();
                            item.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                            item.path = filePath;
                            item.dateAdded = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
                            item.mimeType = mimeType;
                            item.bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                            item.file = new File(item.path);
                            videoItems.add(item);
                        }
                    } while (cursor.moveToNext());
                }
                // Closed here before returning. The finally block checks isClosed, so the cursor
                // is not closed twice.
                cursor.close();
                return videoItems;
            }
        } catch (Exception ex) {
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Works on a copy, so the caller's list is not changed, and returns null for null or empty
     * input. The first pass makes one group per distinct bucket name in first-seen order, and the
     * second pass fills the groups. For example, buckets Camera, Screenshots, Camera give [Camera
     * with 2 items, Screenshots with 1].
     */
    private List<ResourceIntentGroup> groupByBucket(List<ResourceIntentGroup.TimedFileEntry> boxedItems) {
        List<ResourceIntentGroup.TimedFileEntry> items = new ArrayList<ResourceIntentGroup.TimedFileEntry>();
        if (boxedItems != null) {
            items.addAll(boxedItems);
        }
        if (items.size() == 0) {
            return null;
        }
        List<ResourceIntentGroup> dataList = new ArrayList<ResourceIntentGroup>();
        boolean currentBucketFound;
        for (ResourceIntentGroup.TimedFileEntry item : items) {
            currentBucketFound = true;
            for (ResourceIntentGroup bucket : dataList) {
                if (bucket.name.equals(item.bucketName)) {
                    currentBucketFound = false;
                    break;
                }
            }
            if (currentBucketFound) {
                dataList.add(new ResourceIntentGroup(item.bucketName));
            }
        }
        for (ResourceIntentGroup.TimedFileEntry item : items) {
            for (ResourceIntentGroup bucket : dataList) {
                if (bucket.name.equals(item.bucketName)) {
                    bucket.items.add(item);
                    break;
                }
            }
        }
        // If sorting a group throws, the exception is swallowed and that group keeps the order its
        // items were added in.
        Comparator comparer = new DateComparator();
        for (ResourceIntentGroup bucket : dataList) {
            try {
                Collections.sort(bucket.items, comparer);
                // The sort is ascending and stable; reversing it puts the newest first. Entries
                // with equal dates end up in reverse of their insertion order.
                Collections.reverse(bucket.items);
            } catch (Exception ignored) {
            }
        }

        return dataList;
    }


    // region 获取视频缩略图
    public static File getVideoThumbnail(Context context, String filePath) {
        // An existing thumbnail is returned as it is, without checking the video again. From API
        // 29, a 320x320 image is made from the File; before that, the MINI_KIND path overload is
        // used. Returns null if no bitmap can be made or the write fails.
        if (TextUtils.isEmpty(filePath) || context == null) {
            return null;
        }
        final String thumbnailName = thumbnailFileName(filePath);
        File file = new File(thumbnailDir + "/" + thumbnailName);
        if (file.exists()) {
            return file;
        }
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= 29) {
            Size size = new Size(320, 320);
            // This signal is never cancelled here, so the call runs until it finishes or throws.
            CancellationSignal ca = new CancellationSignal();
            try {
                //file 就是video 的文件
                bitmap = ThumbnailUtils.createVideoThumbnail(new File(filePath), size, ca);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bitmap = ThumbnailUtils
                    .createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (bitmap == null) {
            return null;
        }
        File dir = new File(thumbnailDir);
        if (!dir.exists()) {
            // mkdir creates only the last folder, so its parent must already exist for the write
            // below to succeed.
            dir.mkdir();
        }

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // Writes JPEG at quality 80. The stream is flushed and closed before the file is
            // returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed write leaves no stream open and no partial file to be taken as the thumbnail.
        if (bos != null) {
            try {
                bos.close();
            } catch (IOException e) {
            }
            file.delete();
        }
        return null;
    }

    private static String thumbnailFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        String[] names = filePath.split("/");
        // Guards a path such as "/", which split turns into an empty array because trailing empty
        // strings are dropped. A path ending in "/" takes the segment before the slash.
        if (names.length == 0) {
            return "";
        }
        String name = names[names.length - 1];
        // The name is the last path segment up to its first dot, the key of the whole path and
        // "new.jpg". For example, "/sdcard/Movies/clip.v2.mp4" gives "clip" + key + "new.jpg", so
        // videos of one name in two folders get two thumbnails.
        return name.split("[.]")[0] + AppInfo.buildKey(filePath) + "new.jpg";
    }

    // endregion


    private class ApkScanTask extends WkAsyncTask {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected Object doInBackground(Object[] params) {
            return scanApk((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishApkScan((Void) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            dispatchApkProgress((ApkProgress[]) values);
        }

        /**
         * Registers this task so cancelApkScan can reach it. finishApkScan clears the field.
         */
        @Override
        protected void onPreExecute() {
            apkScanTask = this;
        }

        /**
         * Only the first element is posted; each publishProgress call here passes exactly one.
         */
        protected void dispatchApkProgress(ApkProgress... progresses) {
            if (progresses != null && progresses.length > 0) {
                SharedHolder.getInstance().post(progresses[0]);
            }
        }

        /**
         * Needs a live context and loaded types, which startApkScan provides. Queries the internal
         * store and then the external store for the first type named "APK" only, then stops.
         * Cancellation is checked before each query.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected Void scanApk(Void... params) {
            if (contextRef == null || contextRef.get() == null) {
                return null;
            }
            if (fileTypes == null || fileTypes.isEmpty()) {
                return null;
            }

            Context context = contextRef.get();
            Uri internalFileUri = MediaStore.Files.getContentUri("internal");
            Uri externalFileUri = MediaStore.Files.getContentUri("external");
            for (ResourceIntentInfo info : fileTypes) {
                if (isCancelled()) {
                    return null;
                }
                if ("APK".equals(info.typeName)) {
                    List<LocalMediaFile> internalTypeFiles = queryFiles(context,
                            internalFileUri, info.typeName, info.mimeTypes);
                    if (internalTypeFiles != null && !internalTypeFiles.isEmpty()) {
                        publishProgress(new ApkProgress[]{new ApkProgress(internalTypeFiles)});
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    List<LocalMediaFile> externalTypeFiles = queryFiles(context,
                            externalFileUri, info.typeName, info.mimeTypes);
                    if (externalTypeFiles != null && !externalTypeFiles.isEmpty()) {
                        publishProgress(new ApkProgress[]{new ApkProgress(externalTypeFiles)});
                    }
                    break;
                }
            }
            return null;
        }

        /**
         * The end marker is posted even when nothing was found, so listeners always learn that the
         * scan finished.
         */
        protected void finishApkScan(Void result) {
            apkScanTask = null;
            SharedHolder.getInstance().post(new ApkProgress());
        }

    }

    private class FileScanTask extends WkAsyncTask {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected Object doInBackground(Object[] params) {
            return scanFiles((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishFileScan((Void) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            dispatchFileProgress((FileTypeProgress[]) values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Registers this task so cancelFileScan can reach it. finishFileScan clears the field.
            fileScanTask = this;
        }

        /**
         * Posts only the first element; each call to publishProgress in scanFiles passes exactly
         * one.
         */
        protected void dispatchFileProgress(FileTypeProgress... progresses) {
            if (progresses != null && progresses.length > 0) {
                SharedHolder.getInstance().post(progresses[0]);
            }
        }

        /**
         * Scans types in config order and stops at the first one named "APK", so types listed
         * after it are never scanned here. Each type may give two events, internal first and then
         * external.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected Void scanFiles(Void... params) {
            if (contextRef == null || contextRef.get() == null) {
                return null;
            }
            if (fileTypes == null || fileTypes.isEmpty()) {
                return null;
            }

            Context context = contextRef.get();
            Uri internalFileUri = MediaStore.Files.getContentUri("internal");
            Uri externalFileUri = MediaStore.Files.getContentUri("external");
            for (ResourceIntentInfo info : fileTypes) {
                if (isCancelled()) {
                    return null;
                }
                if ("APK".equals(info.typeName)) {
                    break;
                }

                List<LocalMediaFile> internalTypeFiles = queryFiles(context,
                        internalFileUri, info.typeName, info.mimeTypes);
                if (internalTypeFiles != null && !internalTypeFiles.isEmpty()) {
                    publishProgress(new FileTypeProgress[]{new FileTypeProgress(info.typeName, internalTypeFiles)});
                }
                if (isCancelled()) {
                    return null;
                }
                List<LocalMediaFile> externalTypeFiles = queryFiles(context,
                        externalFileUri, info.typeName, info.mimeTypes);
                if (externalTypeFiles != null && !externalTypeFiles.isEmpty()) {
                    publishProgress(new FileTypeProgress[]{new FileTypeProgress(info.typeName, externalTypeFiles)});
                }

            }
            return null;
        }

        /**
         * Posts the end marker after all progress events, whether or not any files were found.
         */
        protected void finishFileScan(Void result) {
            fileScanTask = null;
            SharedHolder.getInstance().post(new FileTypeProgress());
        }

    }

    /**
     * Orders entries by dateAdded, oldest first. Any other element type throws ClassCastException,
     * which groupByBucket swallows.
     */
    private class DateComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            ResourceIntentGroup.TimedFileEntry lhs_entry = (ResourceIntentGroup.TimedFileEntry) lhs;
            ResourceIntentGroup.TimedFileEntry rhs_entry = (ResourceIntentGroup.TimedFileEntry) rhs;

            return compareByDate(lhs_entry, rhs_entry);
        }

        public int compareByDate(ResourceIntentGroup.TimedFileEntry lhs, ResourceIntentGroup.TimedFileEntry rhs) {
            if (lhs.dateAdded == rhs.dateAdded) {
                return 0;
            }
            // Returns only -1, 0 or 1 instead of subtracting the two dates.
            return lhs.dateAdded > rhs.dateAdded ? 1 : -1;
        }
    }

    // region 视频扫描
    private class VideoScanTask extends WkAsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return scanVideos((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The cast matches the list that scanVideos returns, which may be null.
            deliverVideos((List<ResourceIntentGroup.TimedFileEntry>) o);
        }

        @Override
        protected void onPreExecute() {
            // Registers this task so that refreshVideos can see a pending scan.
            videoScanTask = this;
        }

        /**
         * Joins the internal and external MediaStore rows, then adds files found in the user's
         * search folders, kept under MEDIA_SEARCH_PATH as a JSON array of paths such as
         * ["/sdcard/Movies"].
         */
        protected List<ResourceIntentGroup.TimedFileEntry> scanVideos(Void... params) {
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            List<ResourceIntentGroup.TimedFileEntry> items = queryVideoItems(context, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
            List<ResourceIntentGroup.TimedFileEntry> externalItems = queryVideoItems(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            // A query that gives null (no cursor, or an error) adds nothing, and the other's rows
            // and the folder files are still kept.
            if (items == null) {
                items = new ArrayList<ResourceIntentGroup.TimedFileEntry>();
            }
            if (externalItems != null) {
                items.addAll(externalItems);
            }
            SongFileFilter filter = new SongFileFilter(SongFileFilter.TYPE_VIDEO);
            String searchPaths = (String) SharedPrefsHelper.getPreference(context, "MEDIA_SEARCH_PATH", "");
            if (!TextUtils.isEmpty(searchPaths)) {
                try {
                    JSONArray array = new JSONArray(searchPaths);
                    for (int i = 0, size = array.length(); i < size; i++) {
                        String searchPath = array.getString(i);
                        File fileDir = new File(searchPath);
                        // The returned array is dropped; the matches are read from the filter
                        // afterwards. Bad JSON stops at that point, but folders listed before it
                        // still count.
                        fileDir.listFiles(filter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            List<File> files = filter.getMatchedFiles();
            items = appendFiles(items, files);
            return items;
        }

        /**
         * Replaces the cache even with null, when the context was gone. postVideoList then posts
         * nothing for a null list. The task field is cleared last.
         */
        protected void deliverVideos(List<ResourceIntentGroup.TimedFileEntry> items) {
            videoItems = items;
            postVideoList(false);
            videoScanTask = null;
        }
    }
    // endregion

    // region 图片扫描
    private class ImageBucketScanTask extends WkAsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return scanImageBuckets((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverBuckets((List<ResourceIntentGroup>) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            imageScanTask = this;
        }

        /**
         * Both queries return non-null here because the context was checked first, so the external
         * rows are always appended after the internal ones before grouping.
         */
        protected List<ResourceIntentGroup> scanImageBuckets(Void... params) {
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            List<ResourceIntentGroup.TimedFileEntry> items = queryImageItems(context, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            List<ResourceIntentGroup.TimedFileEntry> externalItems = queryImageItems(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (items != null && externalItems != null) {
                items.addAll(externalItems);
            }
            return groupByBucket(items);
        }

        protected void deliverBuckets(List<ResourceIntentGroup> categories) {
            // Calls the parent's onPostExecute before handling the result.
            super.onPostExecute(categories);
            Context context = contextRef.get();
            if (context != null && null != categories && categories.size() > 0) {
                // Only a non-empty result replaces the cache. An empty or failed scan keeps the
                // previous buckets and posts an event without a list, so a folders page with nothing
                // shown yet shows its empty state.
                imageBuckets = categories;
                postBucketList(false);
            } else if (context != null) {
                SharedHolder.getInstance().post(new BucketListEvent(false, null));
            }
            // Clearing the field lets the next refreshImages call start a new scan.
            imageScanTask = null;
        }
    }

}
