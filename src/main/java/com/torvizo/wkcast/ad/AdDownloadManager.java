/*
 * Downloads APK files one at a time through OkHttp and hands each finished file to the system
 * installer. enqueue rejects an empty URL and reports a URL that is already pending. Otherwise it
 * creates a timestamped cache file and queues a task. Only the task at the head of the queue
 * downloads, and it stays in the queue until onTaskFinished polls it and starts the next one.
 * Every download shares one notification with throttled progress. On success, InstallApkTask logs
 * the archive's package name, launches the installer and advances the queue; on failure, the
 * notification is cancelled and the queue advances as well.
 */
package com.torvizo.wkcast.ad;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.torvizo.wkcast.R;
import com.torvizo.wkcast.net.http.FileResponseHandler;
import com.torvizo.wkcast.http.okhttp.Header;
import com.torvizo.wkcast.analytics.Analytics;
import com.torvizo.wkcast.util.AppInfo;
import com.torvizo.wkcast.util.FileUtils;
import com.torvizo.wkcast.util.PackageInfoHelper;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 用于下载apk文件的helper
 */
public class AdDownloadManager {

    public static final int PRIORITY_NORMAL = 1;

    private static final int NOTIFICATION_ID = 678;
    /**
     * Downloads go to the APK_DIR cache directory as the timestamp followed by APK_FILE_NAME;
     * resolvePackageName only inspects files whose names end with APK_FILE_NAME.
     */
    public static final String APK_DIR = "wkapk";
    public static final String APK_FILE_NAME = "wk.apk";

    private OkHttpClient httpClient;
    /**
     * Lazily created singleton; it keeps the first caller's Context for its whole lifetime.
     */
    private static AdDownloadManager instance;
    private Context context;
    private Handler handler;
    /**
     * Guarded by queueLock. The head is the active download and stays there until onTaskFinished
     * removes it.
     */
    private Queue<DownloadTask> pendingTasks = new LinkedList<DownloadTask>();
    private final Object queueLock = new Object();
    /**
     * Shared by all downloads: each DownloadCallback replaces it, and onProgress updates whichever
     * builder is current.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * new Handler() binds to the calling thread's Looper, so the first getInstance call needs a
     * thread with a Looper. DownloadStarter later runs on that thread.
     */
    private AdDownloadManager(Context context) {
        this.context = context;
        httpClient = new OkHttpClient.Builder().build();
        handler = new Handler();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Double-checked lazy initialisation; the Context passed on any later call is ignored.
     */
    public static AdDownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdDownloadManager.class) {
                if (instance == null) {
                    instance = new AdDownloadManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns "error" for an empty URL and "inqueue" when a pending task has exactly the same URL
     * string; otherwise it returns "enqueued".
     */
    public String enqueue(String fileUrl, String title, int priority) {
        if (TextUtils.isEmpty(fileUrl)) {
            return "error";
        }
        synchronized (queueLock) {
            for(DownloadTask task : pendingTasks) {
                if(task.url.equals(fileUrl)) {
                    return "inqueue";
                }
            }
        }
        // Names the file with the current milliseconds in front of wk.apk, e.g. 123456789wk.apk,
        // so repeated downloads of one URL get separate files.
        File targetFile = FileUtils.createCacheFile(AdDownloadManager.APK_DIR, String.valueOf(System.currentTimeMillis()) + AdDownloadManager.APK_FILE_NAME, context);
        offerTask(new DownloadTask(targetFile, fileUrl, title, priority));
        return "enqueued";
    }

    private void offerTask(DownloadTask task) {
        synchronized (queueLock) {
            pendingTasks.offer(task);
            // 需要先检查当前队列大小，如果<= 1需要主动查询当前队列头来开始下载
            if (pendingTasks.size() <= 1) {
                // A size of 1 after the offer means the queue was idle and the new task is the
                // head. A larger size means a download is already active, and onTaskFinished will
                // reach this task later.
                DownloadTask first = pendingTasks.peek();
                if (first != null) {
                    startDownload(first);
                }
            }
        }
    }

    /**
     * Runs with queueLock held. An availableSpace between 1 and 19, in AppInfo's units, drops
     * every pending task and shows a toast, while 0 or a negative value does not block the
     * download. Otherwise the start is posted to the handler's thread.
     */
    private void startDownload(DownloadTask task) {
        long availableSpace = AppInfo.getAvailableSpace(task.file.getPath());
        // 内存太小，无法下载
        if (availableSpace < 20 && availableSpace > 0 ) {
            // With the queue empty, nothing runs until the next enqueue, which then finds size 1
            // and starts immediately.
            pendingTasks.clear();
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.adb_install_server_full_memory), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (handler != null) {
            handler.post(new DownloadStarter(task));
        }
    }


    @SuppressLint("SetWorldReadable")
    private void installApk(File file) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri;
            String packageName = context.getPackageName();
            contentUri = FileProvider.getUriForFile(
                    context,
                    packageName + ".fileprovider",
                    file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

        } else {
            file.setReadable(true, false);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.i("dev_user", "installApk ignored:" + e);
        }
    }

    /**
     * Returns "" unless the file exists, is non-empty and ends with APK_FILE_NAME. It also returns
     * "" when the helper yields no PackageInfo for the archive.
     */
    private String resolvePackageName(Context context, DownloadTask task) {
        File file = task.file;
        String packageName = "";
        if (context == null || file == null || !file.exists() || !file.isFile() || file.length() <= 0 || !file.getName().endsWith(AdDownloadManager.APK_FILE_NAME)) {
            return packageName;
        }
        PackageInfo packageInfo = PackageInfoHelper.getInstance().getArchivePackageInfo(context, file.getPath());
        if (packageInfo != null) {
            packageName = packageInfo.applicationInfo.packageName;
        }
        return packageName;
    }


    /**
     * Removes the finished head and, if tasks remain, starts the new head. It is called from
     * InstallApkTask's worker thread and from the failure callback, and the lock serialises it
     * with enqueue.
     */
    private void onTaskFinished() {
        synchronized (queueLock) {
            pendingTasks.poll();
            // 还有任务，查询队列头继续开始下载
            if (pendingTasks.size() != 0) {
                DownloadTask task = pendingTasks.peek();
                if (task != null) {
                    startDownload(task);
                } else {
                    onTaskFinished();
                }
            }
        }
    }

    /**
     * Title falls back to "" so the notification never gets a null title. Priority is stored, but
     * the queue is still served first in, first out.
     */
    private class DownloadTask {
        private File file;
        private String url;
        private String title = "";
        private int priority;

        public DownloadTask(File file, String url, String title, int priority) {
            this.title = TextUtils.isEmpty(title) ? "" : title;
            this.file = file;
            this.url = url;
            this.priority = priority;
        }

    }

    /**
     * onPreExecute cancels the progress notification before the background work begins.
     * doInBackground then logs the success event, starts the installer and advances the queue on
     * an AsyncTask worker thread.
     */
    private class InstallApkTask extends AsyncTask<Void, Void, Void> {

        private DownloadTask task;

        public InstallApkTask(DownloadTask task) {
            this.task = task;
        }

        @Override
        protected void onPreExecute() {
            try {
                notificationManager.cancel(NOTIFICATION_ID);
            } catch (Exception e) {

            }
        }

        protected Void doInBackground(Void... params) {
            String packageName = resolvePackageName(context, task);
            if (!TextUtils.isEmpty(packageName)) {
                Analytics.onEvent(context, "ad_download_success", packageName);
            }
            installApk(task.file);
            onTaskFinished();
            return null;
        }
    }

    /**
     * Built on the handler's thread and gives task.file to FileResponseHandler as the download
     * target. Its constructor posts the downloading notification straight away.
     */
    private class DownloadCallback extends FileResponseHandler {
        private int progressIntervalMs;
        private long lastProgressTime;
        DownloadTask task;

        public DownloadCallback(DownloadTask task) {
            super(task.file);
            lastProgressTime = 0;
            progressIntervalMs = 1000;
            this.task = task;
            showProgressNotification();
        }

        private void showProgressNotification() {
            // Replaces the shared builder so that progress updates draw on this download's
            // notification. NOTIFICATION_ID is fixed, so each download reuses the same
            // notification slot.
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(R.drawable.ic_download)
                    .setContentTitle(task.title)
                    .setContentText(context.getString(R.string.ad_downloading));
            try {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            } catch (Exception e) {

            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            new InstallApkTask(task).execute();
            Toast.makeText(context, context.getString(R.string.ad_finish_download), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
            try {
                notificationManager.cancel(NOTIFICATION_ID);
            } catch (Exception ex) {

            }
            onTaskFinished();
            Toast.makeText(context, context.getString(R.string.ad_enqueue_err), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onProgress(long totalWritten, long totalSize) {
            long percent;
            // At most one update per progressIntervalMs (1000 ms); the first call always passes
            // because lastProgressTime starts at 0.
            if (System.currentTimeMillis() - lastProgressTime > progressIntervalMs) {
                // totalSize is -1 when the server gives no length
                percent = totalSize > 0 ? totalWritten * 100 / totalSize : 0;
                lastProgressTime = System.currentTimeMillis();

                // Example: 2,500,000 of 10,000,000 bytes written gives 25 on a scale of 100.
                notificationBuilder.setProgress(100, (int) percent, false);
                try {
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * enqueue already rejects empty URLs, so this guard only matters for tasks built some other
     * way. The OkHttp call runs asynchronously and reports to the callback.
     */
    private class DownloadStarter implements Runnable {
        DownloadTask task;

        public DownloadStarter(DownloadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(task.url)) {
                return;
            }
            DownloadCallback callback = new DownloadCallback(task);
            Request request = new Request.Builder().url(task.url).build();
            httpClient.newCall(request).enqueue(callback);
        }
    }
}
