/*
 * OkHttp calls onFailure(Call, IOException) or onResponse on its own thread, and both pass through
 * onMainThread to the abstract callbacks, so subclasses see only main-thread calls. onResponse
 * reads the status and headers first. It then either hands a non-2xx body to onFailure, or copies
 * the body into the fixed file in 8 KB chunks, posting progress after each chunk and onSuccess at
 * the end.
 */
package com.torvizo.wkcast.net.http;

import android.os.Handler;
import android.os.Looper;

import com.torvizo.wkcast.http.okhttp.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp callback that writes a 2xx body to a file, reporting progress; the callbacks run on the
 * main thread. A refused connection, a non-2xx status or a write error reaches onFailure.
 */
public abstract class FileResponseHandler implements Callback {
    private final File file;

    public FileResponseHandler(File file) {
        this.file = file;
    }

    public abstract void onSuccess(int statusCode, Header[] headers, File file);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable);

    /** totalSize is -1 when the server does not say the length. */
    public void onProgress(long bytesWritten, long totalSize) {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A connection-level failure has no response, so status 0 and null headers and body are
        // passed on.
        onMainThread(() -> onFailure(0, null, null, e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        final int code = response.code();
        final Header[] headers = Header.of(response.headers());
        try {
            if (!response.isSuccessful()) {
                // The body is read now, on OkHttp's thread, because finally closes the response
                // before the posted runnable runs.
                byte[] body = response.body().bytes();
                onMainThread(() -> onFailure(code, headers, body, new IOException("HTTP " + code)));
                return;
            }
            long total = response.body().contentLength();
            long written = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    // Each chunk gets a fresh final copy for the lambda: chunks of 8192 and then
                    // 1808 bytes post 8192 and then 10000.
                    final long now = written;
                    onMainThread(() -> onProgress(now, total));
                }
            }
            onMainThread(() -> onSuccess(code, headers, file));
        } catch (IOException e) {
            // A failed write on a 2xx response also lands here, so code can be a success status.
            onMainThread(() -> onFailure(code, headers, null, e));
        } finally {
            response.close();
        }
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
