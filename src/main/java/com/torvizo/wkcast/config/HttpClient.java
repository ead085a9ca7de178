/*
 * Sends the app's HTTP requests through one OkHttpClient, whose connection pool and threads they
 * all share. The enqueue methods pass OkHttp's own callbacks straight through. sendRequest reads
 * the whole body itself and delivers success or failure to a ResponseHandler on the main thread.
 * RequestDispatcher makes blocking calls instead: one reads only the start of a resource, with its
 * Content-Type, as a PartResponse; the other fires a GET on a given executor.
 */
package com.torvizo.wkcast.config;

import android.os.Handler;
import android.os.Looper;

import com.torvizo.wkcast.config.request.ResponseCallback;
import com.torvizo.wkcast.http.okhttp.Header;
import com.torvizo.wkcast.http.response.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's HTTP client, on one shared OkHttpClient. Requests run on OkHttp's threads; the app's
 * handlers (JsonHttpResponseHandler, FileResponseHandler, ResponseHandler) answer on the main thread.
 */
public class HttpClient {
    /**
     * Also used directly by RequestConfig.DefaultExecutor for its thread pool.
     */
    public static final OkHttpClient client = new OkHttpClient();
    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    /** GET; the callback gets OkHttp's answer as it is (redirects followed). */
    public void requestUrl(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public void post(String url, RequestBody body, Callback handler) {
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(handler);
    }

    /** GET (POST when body is given) with the headers, the answer going to a FileResponseHandler. */
    public void downloadFile(String url, List<Header> headers, RequestBody body, Callback handler) {
        Request.Builder builder = new Request.Builder().url(url);
        // headers must not be null; an empty list adds none.
        for (Header header : headers) {
            builder.addHeader(header.name, header.value);
        }
        if (body != null) {
            builder.post(body);
        }
        client.newCall(builder.build()).enqueue(handler);
    }

    public void sendRequest(Request request, final ResponseHandler handler) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure has no status code, headers or body, so the handler gets 0
                // and two nulls.
                onMainThread(() -> handler.onFailure(0, null, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                Header[] headers = Header.of(response.headers());
                try {
                    // The whole body is read into memory before either callback. Any non-2xx code
                    // counts as a failure that still carries the body: a 404 gives onFailure(404,
                    // headers, body, "HTTP 404").
                    byte[] body = response.body().bytes();
                    if (response.isSuccessful()) {
                        onMainThread(() -> handler.onSuccess(code, headers, body));
                    } else {
                        onMainThread(() -> handler.onFailure(code, headers, body, new IOException("HTTP " + code)));
                    }
                } catch (IOException e) {
                    // A body that cannot be read keeps the status code and headers but passes no
                    // body.
                    onMainThread(() -> handler.onFailure(code, headers, null, e));
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        // Each call posts to the main looper's queue, so handler callbacks run on the main thread
        // in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class RequestDispatcher {
        /** How many leading bytes request() keeps for sniffing the type. */
        private static final int PART_SIZE = 1024;
        private static final RequestDispatcher instance = new RequestDispatcher();

        public static RequestDispatcher getInstance() {
            return instance;
        }

        /** Blocking GET of the Content-Type and the first bytes of url; empty when it cannot be read. */
        public PartResponse request(String url, String referer) {
            Request.Builder builder = new Request.Builder().url(url);
            if (referer != null) {
                builder.header("Referer", referer);
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                byte[] part = new byte[PART_SIZE];
                int length = 0;
                InputStream in = response.body().byteStream();
                // Reads until 1024 bytes are held or the stream ends. A 300-byte body gives 300
                // bytes; a 5000-byte body gives its first 1024.
                for (int n; length < PART_SIZE && (n = in.read(part, length, PART_SIZE - length)) > 0; ) {
                    length += n;
                }
                // The array is trimmed to what was read. The Content-Type is null when the server
                // sends none.
                return new PartResponse(response.header("Content-Type"), java.util.Arrays.copyOf(part, length));
            } catch (IOException | IllegalArgumentException e) {
                // On a failed call the caller gets a null type and zero bytes rather than either
                // exception.
                return new PartResponse(null, new byte[0]);
            }
        }

        /** Fire-and-forget GET of url on the executor; the answer is dropped. */
        public void execute(final String url, ResponseCallback callback, Executor executor) {
            executor.execute(() -> {
                try {
                    client.newCall(new Request.Builder().url(url).build()).execute().close();
                } catch (IOException | IllegalArgumentException ignored) {
                }
            });
        }
    }

    public static class PartResponse {
        private final String contentType;
        private final byte[] part;

        PartResponse(String contentType, byte[] part) {
            this.contentType = contentType;
            this.part = part;
        }

        public String contentType() {
            return contentType;
        }

        public byte[] partResponse() {
            return part;
        }
    }
}
