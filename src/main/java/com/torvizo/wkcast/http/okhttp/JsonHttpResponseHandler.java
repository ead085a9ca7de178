package com.torvizo.wkcast.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp callback for a JSON answer, in the loopj style: a 2xx body is parsed and handed to the
 * onSuccess for a JSONObject or a JSONArray; anything else (refused connection, non-2xx status, a
 * body that is not JSON) reaches onFailure. Every callback runs on the main thread.
 */
public abstract class JsonHttpResponseHandler implements Callback {

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
    }

    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    }

    /** The 2xx body as text; here it is parsed as JSON. */
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        try {
            Object json = new JSONTokener(responseString).nextValue();
            if (json instanceof JSONObject) {
                onSuccess(statusCode, headers, (JSONObject) json);
            } else if (json instanceof JSONArray) {
                onSuccess(statusCode, headers, (JSONArray) json);
            } else {
                onFailure(statusCode, headers, responseString, new JSONException("not a JSON object or array"));
            }
        } catch (JSONException e) {
            onFailure(statusCode, headers, responseString, e);
        }
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        onMainThread(() -> onFailure(0, null, null, e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        final int code = response.code();
        final Header[] headers = Header.of(response.headers());
        final String body;
        try {
            body = response.body().string();
        } catch (IOException e) {
            onMainThread(() -> onFailure(code, headers, null, e));
            return;
        } finally {
            response.close();
        }
        if (response.isSuccessful()) {
            onMainThread(() -> onSuccess(code, headers, body));
        } else {
            onMainThread(() -> onFailure(code, headers, body, new IOException("HTTP " + code)));
        }
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
